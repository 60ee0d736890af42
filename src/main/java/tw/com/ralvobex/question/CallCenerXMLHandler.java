/*
 * SAX handler that builds a list of CallCenterQueryBean objects, one for each record element.
 * startElement notes the open element and starts a new bean whenever a record opens. characters
 * copies text from known child elements into that bean, and endElement adds the bean to the list
 * when its record closes. getqbs returns the list from the last document that was parsed.
 */
package tw.com.ralvobex.question;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallCenerXMLHandler extends DefaultHandler{
	List<CallCenterQueryBean> qbs;
	CallCenterQueryBean qb;
	String tempString;
	String localname;
	
	
	public List<CallCenterQueryBean> getqbs() {
		return this.qbs;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// The list is replaced when each document starts, so getqbs never mixes records from
		// earlier parses.
		qbs = new ArrayList<CallCenterQueryBean>();
	}
	
	@Override
	public void startElement(String uri, String localName,
			String name, Attributes attributes)
			throws SAXException {
		// Holds the open element until its end tag; its text is gathered in tempString.
		localname = localName;
		tempString = "";
		if(localName.equals("record")){
			// The bean is created only when a record opens, so field elements outside any record
			// leave qb null, or point at the previous record's bean.
			qb = new CallCenterQueryBean();
		}
	}
	
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String valueString = new String(ch,start,length);
		// characters may arrive in several pieces for one element, so tempString collects them and
		// each setter gets the full text read so far; the last piece leaves the complete value.
		tempString = tempString + valueString;
		Log.d("temp", valueString);
		if(localname.equals("FileNo")){
			qb.setFileNo(tempString);
		}else if(localname.equals("ReplyUnitName")){
			qb.setReplyUnitName(tempString);
		}else if(localname.equals("ZipCodeName")){
			qb.setZipCodeName(tempString);
		}else if(localname.equals("Remark")){
			// Remark and BossRemark add each piece to the bean's existing value instead of using
			// tempString, so these two fields build up across all calls.
			qb.setRemark(qb.getRemark()+valueString);
		}else if(localname.equals("InComeTime")){
			qb.setInComeTime(tempString);
		}else if(localname.equals("InformNo")){
			qb.setInformNo(tempString);
		}else if(localname.equals("Address")){
			qb.setAddress(tempString);
		}else if(localname.equals("Close_Date")){
			qb.setClose_Date(tempString);
		}else if(localname.equals("Status")){
			qb.setStatus(tempString);
		}else if(localname.equals("BossRemark")){
			qb.setBossRemark(qb.getBossRemark()+valueString);			
		}
		
	}
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Clearing the name stops whitespace after a closing tag from being written into the field
		// that just closed.
		localname = "";
		if(localName.equals("record")){
			Log.d("qb",qb+"");
			qbs.add(qb);
			Log.d("qbs",qbs+"");
		}
		
	
	}
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	
	
}
