/*
 * Column-name constants and public fields for the work_temp table. SECTION, ITEM and ITEMS are
 * held here as Strings, although SQLiteHelper declares them as integer columns.
 */
package tw.com.ralvobex.sql;

public class Work_temp {
	public static String sID="ID";
	public static String sSECTION="SECTION";
	public static String sITEM="ITEM";
	public static String sITEMS="ITEMS";
	public static String sCONTEXT="CONTEXT";
	public static String sNAME="NAME";
	public static String sTEL="TEL";
	public static String sPHONE="PHONE";
	public static String sMAIL="MAIL";
	public String ID;
	public String SECTION;
	public String ITEM;
	public String ITEMS;
	public String CONTEXT;
	public String NAME;
	public String TEL;
	public String PHONE;
	public String MAIL;
}
