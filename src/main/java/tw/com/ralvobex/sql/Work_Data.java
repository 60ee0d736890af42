/*
 * Column-name constants and one public String field per column for the work_data table.
 * SQLiteHelper builds that table from these constants in declaration order. ID is the
 * autoincrement key and every other column is typed CARCHAR, which gives it TEXT affinity, so
 * every value here is held as text.
 */
package tw.com.ralvobex.sql;

public class Work_Data {
	public static String sID = "ID";
	public static String Work_File_NO="WORK_FILE_NO";
	public static String Work_ZipCode="WORK_ZIPCODE";
	public static String Work_ZipCode_Name="WORK_ZIPCODE_NAME";
	public static String Work_InformNo="WORK_INFORMNO";
	public static String Work_INformNo_Name="WORK_INFORMNO_NAME";
	public static String Work_INformNo_NameItem="WORK_INFORMNO_NAMEITEM";
	public static String Work_Remark="WORK_REMARK";
	public static String Work_CustName="WORK_CUSTNAME";
	public static String Work_InComeTime="WORK_INCOMETIME";
	public static String Work_ReplyUnit_Name="WORK_REPLYUNIT_NAME";
	public static String Work_Inform_Address="WORK_INFORM_ADDRESS";
	public static String Work_Address="WORK_ADDRESS";
	public static String Work_Close_Date="WORK_CLOSE_DATE";
	/**
	 * This column name alone keeps lower-case letters. SQLite compares column names without regard
	 * to case.
	 */
	public static String Work_Status="WORK_Status";
	public static String Work_BossRemark="WORK_BOSSREMARK";
	public String ID;
	public String WORK_FILE_NO;
	public String WORK_ZIPCODE;
	public String WORK_ZIPCODE_NAME;
	public String WORK_INFORMNO;
	public String WORK_INFORMNO_NAME;
	public String WORK_INFORMNO_NAMEITEM;
	public String WORK_REMARK;
	public String WORK_CUSTNAME;
	public String WORK_INCOMETIME;
	public String WORK_REPLYUNIT_NAME;
	public String WORK_INFORM_ADDRESS;
	public String WORK_ADDRESS;
	public String WORK_CLOSE_DATE;
	public String WORK_Status;
	public String WORK_BOSSREMARK;
}
