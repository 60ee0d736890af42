/*
 * Column-name constants and row fields for the setting table. SECTION and ZONE are Integer,
 * matching the integer columns SQLiteHelper declares for them.
 */
package tw.com.ralvobex.sql;

public class SettingStruct { 
      public static String sID="ID";   
      public static String sNAME="NAME";
      public static String sTEL="TEL";
      public static String sMAIL="MAIL";
      public static String sSECTION="SECTION";
      public static String sZONE="ZONE";
      public static String sADDRESS="ADDRESS";
	public String ID;
	public  String NAME;
	public  String TEL;
	public  String MAIL;
	public  Integer SECTION;
	public  Integer ZONE;
	public  String ADDRESS;
}
