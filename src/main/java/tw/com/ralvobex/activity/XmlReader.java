/*
 * Turns an XML string into a list of maps, one map per item element, keyed by each child element's
 * tag name and holding its text with entities decoded and markup removed. Parsing state lives in
 * static fields: xmlParse clears listOfMaps and xmlHash at the start and returns listOfMaps
 * itself, so a list returned earlier is emptied and refilled by the next call. Each finished item
 * also gets minDate and maxDate keys split from its ActivePeriod text by addMinMaxDate.
 */
package tw.com.ralvobex.activity;

import android.util.Log;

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
 * @note parses XML documents using Java XmlPullParser
 */
public class XmlReader {
    private final static String TAG = "XmlReader";
    /**
     * Name of the element whose text is being read; null after any end tag.
     */
    private static String _tagName;
    /**
     * True only between an item start tag and its end tag, so text outside items is ignored.
     */
    private static boolean _itemStarted = false;
    static List<Map<String, String>> listOfMaps = new ArrayList<Map<String, String>>();
    /**
     * Map of the item being read; a fresh map replaces it after each item is stored.
     */
    static Map<String, String> xmlHash = new HashMap<String, String>();

    /**
     * List<Map<String,String>> listOfMaps.get(int id).get(String tagName)
     */
    public static List<Map<String, String>> xmlParse(String xmlString) {
        Log.d(TAG, "xml parse!!!!!!");
        try {
            listOfMaps.clear();
            xmlHash.clear();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XmlPullParser xpp = factory.newPullParser();
            // Bytes use the platform default charset; the null encoding lets the parser work out
            // the encoding itself.
            InputStream stream =  new ByteArrayInputStream(xmlString.getBytes());
            xpp.setInput(stream, null);

            int id = 0;

            for (int eventType = xpp.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = xpp.next()) {

                if (eventType == XmlPullParser.START_DOCUMENT) {
                } else if (eventType == XmlPullParser.START_TAG) {
                    _tagName = xpp.getName();
                    // Tags nested inside an item keep _itemStarted true and replace _tagName, so
                    // their text is stored under their own name.
                    if (xpp.getName().equals("item")) {
                        _itemStarted = true;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // text after an end tag (such as the indentation before the next child) belongs to no field
                    _tagName = null;
                    if (xpp.getName().equals("item")) {
                        _itemStarted = false;
                        addMinMaxDate(xmlHash.get("ActivePeriod"));
                        // id counts the items stored so far, so this always appends.
                        listOfMaps.add(id, xmlHash);
                        xmlHash = new HashMap<String, String>();
                        id++;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    String _tmpStr;
                    if (_itemStarted == true && _tagName != null) {
                        // A later text event for the same tag overwrites the earlier value, since
                        // put replaces.
                        _tmpStr = xpp.getText().toString();
                        // Decoding runs twice around the tag removal: "&lt;b&gt;Hi" decodes to
                        // "<b>Hi", loses "<b>" and is stored as "Hi", while "&amp;lt;" first
                        // becomes "&lt;", survives the removal and ends as "<".
                        _tmpStr = StringfilterXmlSymbol(_tmpStr);
                        _tmpStr = _tmpStr.replaceAll("\\<[^>]*>", "");
                        xmlHash.put(_tagName, StringfilterXmlSymbol(_tmpStr));
                    }
                }
            }
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
            // a document that cannot be read to its end gives no items, not the part read so far
            listOfMaps.clear();
        } catch (IOException ex) {
            ex.printStackTrace();
            listOfMaps.clear();
        }

        return listOfMaps;
    }


    /**
     * avoid symbols
     */
    public static String StringfilterXmlSymbol(String content) {
        // Each pattern is plain text with no regex symbols, so replaceAll acts as a literal
        // replace. "&amp;" is handled after "&lt;" and "&gt;", so one pass turns "&amp;gt;" into
        // "&gt;", not ">".
        String regEx = "&nbsp;";
        content = content.replaceAll(regEx, " ");

        regEx = "&hellip;";
        content = content.replaceAll(regEx, "...");

        regEx = "&lt;";
        content = content.replaceAll(regEx, "<");
        regEx = "&gt;";
        content = content.replaceAll(regEx, ">");
        regEx = "&amp;";
        content = content.replaceAll(regEx, "&");
        regEx = "&apos;";
        content = content.replaceAll(regEx, "'");
        regEx = "&quot;";
        content = content.replaceAll(regEx, "\"");
        regEx = "&ldquo;"; // left double quotation mark
        content = content.replaceAll(regEx, "\u201C");
        regEx = "&rdquo;"; //right double quotation mark
        content = content.replaceAll(regEx, "\u201D");
        return content;
    }

    /**
     * split date through letter " ~ " to get min and max date
     */
    public static void addMinMaxDate(String content) {
        // "A ~ B" gives minDate "A" and maxDate "B"; text without "~" sets both to the same
        // trimmed value; with more than one "~" only the first two parts are used. Writes into the
        // current xmlHash, so it must run before that map is stored and replaced.
        String[] _arrDate = content.split("~");
        if (_arrDate.length>1) {
                _arrDate[0] = _arrDate[0].trim();
                _arrDate[1] = _arrDate[1].trim();
                xmlHash.put("minDate", _arrDate[0]);
                xmlHash.put("maxDate", _arrDate[1]);
        } else {
            _arrDate[0] = _arrDate[0].trim();
            xmlHash.put("minDate", _arrDate[0]);
            xmlHash.put("maxDate", _arrDate[0]);
        }
    }


}
