/*
 * Column-name constants and matching public row fields for the mail_temp table, which SQLiteHelper
 * creates with an autoincrement ID.
 */
package tw.com.ralvobex.sql;

public class Mail_temp {
	public static String sID="ID";
	public static String sTITLE="TITLE";
	public static String sCONTEXT="CONTEXT";
	public static String sNAME="NAME";
	public static String sTEL="TEL";
	public static String sMAIL="MAIL";
	public String ID;
    public String TITLE;
    public String CONTEXT;
	public String NAME;
	public String TEL;
	public String MAIL;
}
