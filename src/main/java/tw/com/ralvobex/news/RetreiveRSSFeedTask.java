/*
 * Downloads and parses the news RSS feed off the UI thread, then reports to the listener on the UI
 * thread. doInBackground resolves the path given to execute through Config.serverUrl and builds a
 * DOM. Each item element becomes a map from child tag name to trimmed text. onPostExecute treats a
 * null result as failure.
 */
package tw.com.ralvobex.news;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tw.com.ralvobex.utilities.Config;

/** Fetches the news RSS feed and reads its items into an RssFeed; the listener hears of it on the UI thread. */
public class RetreiveRSSFeedTask extends AsyncTask<String, Void, RssFeed> {
	private static final String TAG = "RssReader";
	private RSSResponseListener listener;

	public interface RSSResponseListener {
		void getRSSSuccessfully(RssFeed rssFeed);
		void getRSSFailed();
	}

	public void setRSSResponseListener(RSSResponseListener l) {
		listener = l;
	}

	@Override
	protected RssFeed doInBackground(String... urls) {
		try {
			// Only the first argument given to execute is used.
			InputStream in = new URL(Config.serverUrl(urls[0])).openStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();
			RssFeed feed = new RssFeed();
			NodeList items = doc.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				NodeList fields = items.item(i).getChildNodes();
				for (int j = 0; j < fields.getLength(); j++) {
					Node field = fields.item(j);
					// Skips the text and whitespace nodes between tags. A tag repeated inside one
					// item keeps only its last text.
					if (field.getNodeType() == Node.ELEMENT_NODE)
						item.put(field.getNodeName(), field.getTextContent().trim());
				}
				feed.addItem(item);
			}
			return feed;
		} catch (Exception e) {
			Log.e(TAG, "read feed", e);
			// Any network or parse error yields null, which onPostExecute reports as getRSSFailed.
			return null;
		}
	}

	@Override
	protected void onPostExecute(RssFeed feed) {
		// With no listener set, the result is dropped.
		if (listener == null) return;
		if (feed == null)
			listener.getRSSFailed();
		else
			listener.getRSSSuccessfully(feed);
	}
}
