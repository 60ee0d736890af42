package tw.com.ralvobex.question;

import android.util.Xml;

import java.util.ArrayList;
import java.util.List;

/** Reads the case records of a Query_EFlowForm reply with CallCenerXMLHandler; an unreadable reply gives no records. */
public class CallCenterQueryParser {
	public static List<CallCenterQueryBean> parser(String xml) {
		CallCenerXMLHandler handler = new CallCenerXMLHandler();
		try {
			Xml.parse(xml, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return handler.getqbs() == null ? new ArrayList<CallCenterQueryBean>() : handler.getqbs();
	}
}
