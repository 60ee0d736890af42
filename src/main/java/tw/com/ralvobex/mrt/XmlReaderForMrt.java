package tw.com.ralvobex.mrt;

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

/**
 * Turns a C-Bike station list XML into one map per Station element, from child tag name to the
 * text of that tag. Every field is static and one list is shared by all callers, so calls must not
 * overlap.
 */
public class XmlReaderForMrt {

    private static String _tagName;
    private static boolean _stationStarted = false;
    static List<Map<String, String>> listOfMaps = new ArrayList<Map<String, String>>();
    static Map<String, String> xmlHash = new HashMap<String, String>();

    // Log.d() TAG
    private static final String TAG = "XmlReader";

    /**
     * Returns the same static list every time; a later call clears and refills it, including the
     * list that MrtMapDetail still holds as bikeList. On a parse error, it returns the stations
     * read so far.
     */
    public static List<Map<String, String>> xmlParse(String _response) {
        try {

            // To clear listOfMaps and xmlHash every time we parse
            // Prevent us from duplicating values in UI
            listOfMaps.clear();
            xmlHash.clear();

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();

            // Intercept _response, convert into InputStream, and send into XmlPullParser
            InputStream stream = new ByteArrayInputStream(_response.getBytes());
            // A null encoding makes the parser detect the encoding itself. getBytes uses the
            // platform charset, so the bytes and the declared encoding can differ.
            xpp.setInput(stream, null);

            int eventType = xpp.getEventType();
            int i = 0;

            // Start XML parsing loop
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_DOCUMENT) {

                } else if (eventType == xpp.START_TAG) {

                    // Remembers the most recent tag so that the next TEXT event is stored under
                    // it. Text outside a child tag, such as whitespace after a closing tag, is
                    // stored under that last tag name.
                    _tagName = xpp.getName();

                    if (xpp.getName().equals("Station")) {
                        _stationStarted = true;
                    }

                } else if (eventType == xpp.END_TAG) {

                    if (xpp.getName().equals("Station")) {

                        _stationStarted = false;

                        // To add each station hashMap into list
                        listOfMaps.add(i, xmlHash);
                        // To create new xmlHash for each station
                        xmlHash = new HashMap<String, String>();

                        i++;
                    }
                } else if (eventType == xpp.TEXT) {

                    // Only the first text seen for each tag within a station is kept, so later
                    // text for the same tag is ignored. Whitespace between tags can count as that
                    // first text.
                    if (_stationStarted) {

                        // To put the first text of each tag into xmlHash
                        if (xmlHash.get(_tagName) == null)
                            xmlHash.put(_tagName, xpp.getText());

                    }
                }

                // To continue to next event type
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return listOfMaps;
    }

    /**
     * Replaces named HTML entities in a fixed order. Because &amp; is handled after &lt; and &gt;,
     * input such as "&amp;lt;" becomes "&lt;" and is not decoded a second time.
     */
    public static String StringfilterXmlSymbol(String _response) {
        _response = _response.replaceAll("&nbsp;", " ");
        _response = _response.replaceAll("&hellip;", "...");
        _response = _response.replaceAll("&lt;", "<");
        _response = _response.replaceAll("&gt;", ">");
        _response = _response.replaceAll("&amp;", "&");
        _response = _response.replaceAll("&apos;", "'");
        _response = _response.replaceAll("&quot;", "\"");
        _response = _response.replaceAll("&ldquo;", "\uFFFD\uFFFD");
        _response = _response.replaceAll("&rdquo;", "\uFFFD\uFFFD");
        return _response;
    }

}
