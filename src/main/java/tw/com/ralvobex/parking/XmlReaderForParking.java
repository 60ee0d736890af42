/*
 * Parses an XML string into a list of maps, one for each Data element, where each map links a
 * child tag name to the first text found under that name. It uses a pull parser and keeps its
 * state in static fields. The list it returns is the static listOfMaps, which the next call
 * clears, so a caller that needs an older result has to copy it before parsing again.
 */
package tw.com.ralvobex.parking;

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

public class XmlReaderForParking {
	/**
	 * True only between a Data start tag and its end tag, so text outside a Data element is
	 * ignored.
	 */
	private static boolean _dictStarted = false;
	/**
	 * Turned on by a start tag and off by an end tag, so whitespace between a closing tag and the
	 * next opening tag is not stored.
	 */
	private static boolean _textSemaphore = true;
	private static String _tagName;
	private static String _key;
	private static String _value;
	private static final String TAG = "XmlReader";
	static List<Map<String,String>> listOfMaps = new ArrayList<Map<String,String>>();
	static Map<String,String> xmlHash = new HashMap<String,String>();	
				
	public static List<Map<String,String>> xmlParse(String xmlString){
		try {
			listOfMaps.clear();
			xmlHash.clear();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();

			//convert string to InputStream
			InputStream targetStream = new ByteArrayInputStream(xmlString.getBytes());		
			xpp.setInput(targetStream, null);
			int eventType = xpp.getEventType();
			int count = 0;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {
					 _tagName = xpp.getName();
					 _textSemaphore = true;
					 if((xpp.getName().equals("Data"))){
							_dictStarted = true;
					 }
				} else if (eventType == XmlPullParser.END_TAG) {
					_textSemaphore = false;
					if((xpp.getName().equals("Data"))){
						_dictStarted = false;
						// A new map is created after each add, so every list entry is its own map;
						// for example, two Data elements give two maps at indexes 0 and 1.
						listOfMaps.add(count,xmlHash);						
						xmlHash = new HashMap<String,String>();
						count = count + 1;	
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Keeps only the first text for each tag in a Data element:
					// <Data><N>A</N><N>B</N></Data> gives the map {N=A}.
					if ((_dictStarted && _textSemaphore) && (xmlHash.get(_tagName) == null)) {
						xmlHash.put(_tagName, xpp.getText());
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
