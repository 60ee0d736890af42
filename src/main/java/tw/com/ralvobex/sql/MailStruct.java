/*
 * Holds one mail row as text fields, plus the column names ControlSQL uses for mail inserts and
 * for updates by MAIL_ID or ID.
 */
package tw.com.ralvobex.sql;

public class MailStruct {

    public String ID;
    public String CASE_ID;
    public String MAIL_ID;
    public String RECEIVE;
    public String CREATE_DATE;
    public String TITLE;
    public String CONTEXT;

    public static String sID = "ID";
    public static String sCASE_ID = "CASE_ID";
    public static String sMAIL_ID = "MAIL_ID";
    public static String sRECEIVE = "RECEIVE";
    public static String sCREATE_DATE = "CREATE_DATE";
    public static String sTITLE = "TITLE";
    public static String sCONTEXT = "CONTEXT";

}
