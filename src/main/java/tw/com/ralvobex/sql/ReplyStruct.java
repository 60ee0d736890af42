/*
 * Column-name constants and per-row public fields for the reply table. SQLiteHelper builds that
 * table's CREATE statement from these constants in declaration order, with ID as the autoincrement
 * key.
 */
package tw.com.ralvobex.sql;

public class ReplyStruct {
	 public static String sID = "ID";  
	 public static String Reply_Case_ID="REPLY_CASE_ID";
	 public static String Reply_Title="REPLY_TITLE";
	 public static String Reply_Context="REPLY_CONTEXT";
	 public static String Reply_ID="REPLY_ID";
	 
	 public static String Reply_Unit="REPLY_UNIT";
	 public static String Reply_Room="REPLY_ROOM";
	 public static String Reply_Finish="REPLY_FINISH";
	 public static String Reply_Man="REPLY_MAN";
	 public static String Reply_Phone="REPLY_Phone";
	 
	 public static String Reply_Attached="REPLY_Attached";
	 /**
	  * The column this constant names is REPLY_Path, not a name built from the constant's own
	  * name, so SQL built from it must use this constant.
	  */
	 public static String Attached_Path="REPLY_Path";
	 
	public String ID;
	public String REPLY_CASE_ID;
	public String REPLY_TITLE;
	public String REPLT_CONTEXT;
	public String REPLY_ID;
	public String REPLY_UNIT;
	public String REPLY_ROOM;
	public String REPLY_FINISH;
	public String REPLY_MAN;
	public String REPLY_PHONE;
	public String REPLY_ATTACHED;
	public String REPLY_PATH;
}
