/*
 * Holds the orgNo, seqNo and pubUnit strings of one list item; a tapped row passes them to the
 * detail screen.
 */
package tw.com.ralvobex.faq;

public class FAQEntity {
	public String orgNo;
	public String seqNo;
	public String pubUnit;

	public String getOrgNo() {
		return this.orgNo;
	}
	
	public void setOrgNo(String orgNo) {
		this.orgNo = orgNo;
	}
	
	public String getSeqNo() {
		return this.seqNo;
	}
	
	public void setSeqNo(String seqNo) {
		this.seqNo = seqNo;
	}
	public String getPubUnit() {
		return this.pubUnit;
	}
	
	public void setPubUnit(String pubUnit) {
		this.pubUnit = pubUnit;
	}
}
