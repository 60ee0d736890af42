/*
 * Turns XML made of dict elements into a list of maps, one map per dict. Inside a dict, the text
 * of a key element becomes the current key, and the text of any other element is stored under that
 * key. All parse state lives in static fields, and the returned list is the same static object
 * that the next call clears, so a caller holding an earlier result will see it change.
 */
package tw.com.ralvobex.bus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlReaderForBus {
	private static final String TAG = "XmlReader";
	private static String _tagName;
	private static String _key, _value;
	private static boolean _dictStarted = false;
	/**
	 * True after an opening tag and false after a closing tag, so only text directly inside an
	 * element is read; whitespace after a closing tag is skipped. Example:
	 * <key>a</key><string>b</string> gives {a=b}.
	 */
	private static boolean _textSemaphore = true;
	static List<Map<String, String>> listOfMaps = new ArrayList<Map<String, String>>();
	static Map<String, String> xmlHash = new HashMap<String, String>();

	public static List<Map<String, String>> xmlParse(String xmlString) {
		try {
			listOfMaps.clear();
			xmlHash.clear();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			InputStream stream = new ByteArrayInputStream(xmlString.getBytes());
			xpp.setInput(stream, null);

			int eventType = xpp.getEventType();
			int count = 0;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {

					_tagName = xpp.getName();
					_textSemaphore = true;
					if (xpp.getName().equals("dict")) {
						// When start a map
						_dictStarted = true;
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					_textSemaphore = false;
					if (xpp.getName().equals("dict")) {
						// When end a map
						_dictStarted = false;

						// count always equals the list size here, so this appends.
						listOfMaps.add(count, xmlHash);
						// A fresh map for the next dict keeps the stored one intact.
						xmlHash = new HashMap<String, String>();
						count++;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (_dictStarted && _textSemaphore) {
						if (_tagName.equals("key")) {
							_key = xpp.getText();
						} else {
							_value = xpp.getText();

							xmlHash.put(_key, _value);
						}
					}
				}
				eventType = xpp.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return listOfMaps;
	}
}
