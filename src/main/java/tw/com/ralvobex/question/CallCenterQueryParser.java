package tw.com.ralvobex.question;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Reads the case records of a Query_EFlowForm reply with CallCenerXMLHandler; an unreadable reply gives no records. */
public class CallCenterQueryParser {
	public static List<CallCenterQueryBean> parser(String xml) {
		CallCenerXMLHandler handler = new CallCenerXMLHandler();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the handler tells elements apart by their local name
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			// A parse error partway is caught below, and any records the handler read before it
			// are still returned.
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the handler has no list, for example because parsing never started, callers get an
		// empty list, never null.
		return handler.getqbs() == null ? new ArrayList<CallCenterQueryBean>() : handler.getqbs();
	}
}
