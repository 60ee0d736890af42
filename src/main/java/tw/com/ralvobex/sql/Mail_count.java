/*
 * Holds one mail_count row, a case id and mail id with a count, and the column names ControlSQL
 * uses.
 */
package tw.com.ralvobex.sql;

public class Mail_count {
    public String ID;
    public String CASE_ID;
    public String MAIL_ID;
    public Integer COUNT;

    public static String sID = "ID";
    public static String sCASE_ID = "CASE_ID";
    public static String sMAIL_ID = "MAIL_ID";
    public static String sCOUNT = "COUNT";


}
