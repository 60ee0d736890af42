/*
 * Holds one case returned by a search as ten strings, with a getter and setter for each.
 * parserdata reads these fields to fill the list rows and the Bundle sent to the detail screen.
 */
package tw.com.ralvobex.question;

public class CallCenterQueryBean {
	/**
	 * The fields have package access, so classes in this package can also set them without the
	 * setters.
	 */
	String FileNo;
	String InComeTime;
	String ReplyUnitName;
	String ZipCodeName;
	String Remark;
	String InformNo;
	String Address;
	String Close_Date;
	String Status;
	String BossRemark;
	
	public String getFileNo() {
		return FileNo;
	}
	public void setFileNo(String FileNo) {
		this.FileNo = FileNo;
	}
	public String getReplyUnitName() {
		return ReplyUnitName;
	}
	public void setReplyUnitName(String ReplyUnitName) {
		this.ReplyUnitName = ReplyUnitName;
	}
	public String getZipCodeName() {
		return ZipCodeName;
	}
	public void setZipCodeName(String ZipCodeName) {
		this.ZipCodeName = ZipCodeName;
	}
	public String getRemark() {
		return Remark;
	}
	public void setRemark(String Remark) {
		this.Remark = Remark;
	}	
	public String getInComeTime() {
		return InComeTime;
	}
	public void setInComeTime(String InComeTime) {
		this.InComeTime = InComeTime;
	}
	public String getInformNo() {
		return InformNo;
	}
	public void setInformNo(String InformNo) {
		this.InformNo = InformNo;
	}
	public String getAddress() {
		return Address;
	}
	public void setAddress(String Address) {
		this.Address = Address;
	}	
	public String getClose_Date() {
		return Close_Date;
	}
	public void setClose_Date(String Close_Date) {
		this.Close_Date = Close_Date;
	}
	public String getStatus() {
		return Status;
	}
	public void setStatus(String Status) {
		this.Status = Status;
	}
	public String getBossRemark() {
		return BossRemark;
	}
	public void setBossRemark(String BossRemark) {
		this.BossRemark = BossRemark;
	}
	
    
	/**
	 * Sets seven fields; FileNo, InComeTime and ReplyUnitName stay null until their setters are
	 * called.
	 */
	public CallCenterQueryBean(String ZipCodeName, String Remark, String InformNo, String Address, String Close_Date,String Status, String BossRemark){
		this.ZipCodeName=ZipCodeName;
		this.Remark=Remark;
		this.InformNo=InformNo;
		this.Address=Address;	
		this.Close_Date=Close_Date;
		this.Status=Status;
		this.BossRemark=BossRemark;
	}
	
    
	/**
	 * Leaves every field null; callers are expected to fill them through the setters.
	 */
	public CallCenterQueryBean(){
		
	}
	
	
}
