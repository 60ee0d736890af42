/*
 * Static helpers that each open info.db through SQLiteHelper with version 1 and run one statement
 * on one table: setting, mail_temp, mail, reply, news, countertemp, mail_count or work_data.
 * Column names come from the static name fields of the matching record classes. Text values are
 * bound to ? slots in column order, while int and Integer values are spliced into the SQL as
 * quoted literals. Every writing method closes the database afterwards. selectBySetting instead
 * returns a live cursor and leaves its database open.
 */
package tw.com.ralvobex.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.App;

public class ControlSQL {
	/**
	 * Example: section 2 and zone 0 become the literals '2' and '0' in the statement, while name,
	 * tel, mail and address go through the four ? slots.
	 */
	public static void insertSettingFile(Context context,String name, String tel,String mail, Integer section, Integer zone, String address) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "insert into setting(" +
				SettingStruct.sNAME + ", " +
				SettingStruct.sTEL + ", " +
				SettingStruct.sMAIL + ", " +
				SettingStruct.sSECTION + ", "  +
				SettingStruct.sZONE + ", "  +
				SettingStruct.sADDRESS +
				") values("+
				"?, " +
				"?," +
				"?, " +
				"'" + section + "'," +
				"'" + zone + "'," +
				"?);";
		// The array order must follow the slot order: name, tel and mail for the first three
		// slots, then address for the last one after the two literals.
		db.execSQL(sql, new Object[]{name, tel, mail, address});

		db.close();
		// The message text comes from the application context's resources, while the toast itself
		// is shown on the given context.
		Toast.makeText(context, App.getContext().getResources().getString(R.string.setting_insert_success), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The id is bound last, to match WHERE id = ?; if no row has that id, nothing changes and no
	 * error is raised.
	 */
	public static void updateSettingFile(Context context,String id, String name, String tel,String mail, Integer section, Integer zone, String address) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "UPDATE setting SET "+
				SettingStruct.sNAME + " = ?," +
				SettingStruct.sTEL + " = ?," +
				SettingStruct.sMAIL + " = ?," +
				SettingStruct.sSECTION + "= '"+ section + "'," +
				SettingStruct.sZONE + "= '"+ zone + "'," +
				SettingStruct.sADDRESS + " = ?" +
				" WHERE id = ?";
		db.execSQL(sql, new Object[]{name, tel, mail, address, id});
		db.close();
		Toast.makeText(context, App.getContext().getResources().getString(R.string.setting_update_success), Toast.LENGTH_LONG).show();
	}

	/**
	 * Binds all five text values in the same order as the column list.
	 */
	public static void insertMailTemp(Context context,String title, String content, String name, String tel,String mail) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "insert into mail_temp(" +
				Mail_temp.sTITLE + ", " +
				Mail_temp.sCONTEXT + ", " +
				Mail_temp.sNAME + ", " +
				Mail_temp.sTEL + ", "  +
				Mail_temp.sMAIL+
				") values("+
				"?, " +
				"?," +
				"?, " +
				"?," +
				"?);";
		db.execSQL(sql, new Object[]{title, content, name, tel, mail});
		db.close();
	}

	/**
	 * Binds the five new values in SET order, with id last for the WHERE slot.
	 */
	public static void updateMailTemp(Context context, String id, String title, String content, String name, String tel, String mail) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "UPDATE mail_temp SET "+
				Mail_temp.sTITLE + " = ?," +
				Mail_temp.sCONTEXT + " = ?," +
				Mail_temp.sNAME + " = ?," +
				Mail_temp.sTEL + "= ?," +
				Mail_temp.sMAIL + "= ?" +
				" WHERE id = ?";
		db.execSQL(sql, new Object[]{title, content, name, tel, mail, id});
		db.close();
	}
	
	/**
	 * Binds the six text values in column order, from case id through the message text.
	 */
	public static void insertMail(Context context,String case_id, String mail_id,String receive, String create_date,String title, String contexts) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "insert into mail(" +
				MailStruct.sCASE_ID + ", " +
				MailStruct.sMAIL_ID + ", " +
				MailStruct.sRECEIVE + ", " +
				MailStruct.sCREATE_DATE + ", "  +
				MailStruct.sTITLE + ", " +
				MailStruct.sCONTEXT+
				") values("+
				"?, " +
				"?," +
				"?, " +
				"?," +
				"?," +
				"?);";
		db.execSQL(sql, new Object[]{case_id, mail_id, receive, create_date, title, contexts});
		db.close();
	}
	/**
	 * Binds eleven values in column order; the id argument fills the Reply_ID column, not the row
	 * key.
	 */
	public static void insertReply(Context context,String case_id, String title,String contexts, String id, String unit, String room, String finish, String man,String phone, String attached,String path) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "insert into reply(" +
				ReplyStruct.Reply_Case_ID + ", " +
				ReplyStruct.Reply_Title + ", " +
				ReplyStruct.Reply_Context + ", " +
				ReplyStruct.Reply_ID + ", "  +
				ReplyStruct.Reply_Unit + ", " +
				ReplyStruct.Reply_Room + ", " +
				ReplyStruct.Reply_Finish + ", " +
				ReplyStruct.Reply_Man + ", " +
				ReplyStruct.Reply_Phone + ", " +
				ReplyStruct.Reply_Attached + ", " +
				ReplyStruct.Attached_Path+
				") values("+
				"?, " +
				"?," +
				"?, " +
				"?," +
				"?," +
				"?," +
				"?," +
				"?," +
				"?," +
				"?," +
				"?);";
		db.execSQL(sql, new Object[]{case_id, title, contexts, id, unit, room, finish, man, phone, attached, path});
		db.close();
	}

	/**
	 * Binds the five news values in column order, from SSID through the description.
	 */
	public static void insertNews(Context context,String ssid, String title,String keywords, String pubdate, String description) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "insert into news(" +
				NewsStruct.sSSID + ", " +
				NewsStruct.sTITLE + ", " +
				NewsStruct.sKEYWORDS + ", " +
				NewsStruct.sPUB_DATE + ", "  +
				NewsStruct.sDESCRIPTION +
				") values("+
				"?, " +
				"?," +
				"?, " +
				"?," +
				"?);";
		db.execSQL(sql, new Object[]{ssid, title, keywords, pubdate, description});
		db.close();
	}

	/**
	 * Sets CASE_ID on every mail row whose MAIL_ID matches, so duplicate mail ids are all updated.
	 */
	public static void updateMail(Context context, String case_id, String mail_id) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "UPDATE mail SET "+
				MailStruct.sCASE_ID + " = ?" +
				" WHERE MAIL_ID = ?";
		db.execSQL(sql, new Object[]{case_id, mail_id});
		db.close();
	}

	/**
	 * Marks the row with the given id as received by storing the text '1' in RECEIVE.
	 */
	public static void updateMailreceive(Context context, String id) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "UPDATE mail SET "+
				MailStruct.sRECEIVE + " = '1'" +
				" WHERE id = ?";
		db.execSQL(sql, new Object[]{id});
		db.close();
	}

	/**
	 * Uses no bound arguments; all ten ints are spliced in as quoted literals, so for example no1
	 * = 7 becomes '7' under NO1.
	 */
	public static void insertCounterTemp(Context context,int no1, int no2,int no3, int no4, int no5,int no6, int no7, int no8,int no9, int no10) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "insert into countertemp(" +
						CounterTemp.sNO1 + ", " +
						CounterTemp.sNO2 + ", " +
						CounterTemp.sNO3 + ", " +
						CounterTemp.sNO4 + ", "  +
						CounterTemp.sNO5 + ", " +
						CounterTemp.sNO6 + ", " +
						CounterTemp.sNO7 + ", " +
						CounterTemp.sNO8 + ", " +
						CounterTemp.sNO9 + ", " +
						CounterTemp.sNO10+
							") values("+
								"'" + no1 + "', " +
								"'" + no2 + "'," +
								"'" + no3 + "', " +
								"'" + no4 + "'," +
								"'" + no5 + "'," +
								"'" + no6 + "'," +
								"'" + no7 + "'," +
								"'" + no8 + "'," +
								"'" + no9 + "'," +
								"'" + no10 + "');";
		db.execSQL(sql);
		db.close();
	}

	/**
	 * noValue[0] maps to NO1 through noValue[9] to NO10; an array shorter than ten throws
	 * ArrayIndexOutOfBoundsException before anything runs, and extra entries are ignored.
	 */
	public static void updateCounterTemp(Context context, String id, int[] noValue) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "UPDATE countertemp SET "+
				CounterTemp.sNO1 + "= '"+ noValue[0] + "'," +
				CounterTemp.sNO2 + "= '"+ noValue[1] + "'," +
				CounterTemp.sNO3 + "= '"+ noValue[2] + "'," +
				CounterTemp.sNO4 + "= '"+ noValue[3] + "'," +
				CounterTemp.sNO5 + "= '"+ noValue[4] + "'," +
				CounterTemp.sNO6 + "= '"+ noValue[5] + "'," +
				CounterTemp.sNO7 + "= '"+ noValue[6] + "'," +
				CounterTemp.sNO8 + "= '"+ noValue[7] + "'," +
				CounterTemp.sNO9 + "= '"+ noValue[8] + "',"+
				CounterTemp.sNO10 + "= '"+ noValue[9] + "'" +
				" WHERE ID=?";
		db.execSQL(sql, new Object[]{id});
		db.close();
	}

	/**
	 * Sets CASE_ID on every mail_count row whose MAIL_ID matches.
	 */
	public static void updatetMail_count(Context context, String case_id, String mail_id) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "UPDATE mail_count SET "+
				Mail_count.sCASE_ID + " = ?" +
				" WHERE MAIL_ID = ?";
		db.execSQL(sql, new Object[]{case_id, mail_id});
		db.close();
	}

	/**
	 * Writes the count as a quoted literal on every mail_count row with the given CASE_ID.
	 */
	public static void updatetMail_count2(Context context, String case_id, int count) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "UPDATE mail_count SET "+
				Mail_count.sCOUNT + " = '"+ count +"'" +
				" WHERE CASE_ID = ?";
		db.execSQL(sql, new Object[]{case_id});
		db.close();
	}
	
	/**
	 * Binds the case id and mail id, while the count is spliced in as a quoted literal.
	 */
	public static void insertMail_count(Context context,String case_id, String mail_id, int count) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "insert into mail_count(" +
				Mail_count.sCASE_ID + ", " +
				Mail_count.sMAIL_ID + ", " +
				Mail_count.sCOUNT +
				") values("+
				"?, " +
				"?," +
				"'" + count + "');";
		db.execSQL(sql, new Object[]{case_id, mail_id});
		db.close();
	}

	/**
	 * The caller owns the returned cursor and must close it; the readable database stays open so
	 * the cursor can be read.
	 */
	public static Cursor selectBySetting(Context context,String conditionValue) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from setting"
				+" WHERE id =?";
		return db.rawQuery(sql, new String[]{String.valueOf(conditionValue)});
	}

	/**
	 * Binds the fifteen work values in the same order as the column list.
	 */
	public static void insertWork_Data(Context context,String fileno, String zipcode,String zipcodename, String informno, String informnoname,String informnonameitem, String remark, String custname, String incometime,String replyunitname, String informaddress, String address,String closedate, String status, String bossremark) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "insert into work_data(" +
				Work_Data.Work_File_NO + ", " +
				Work_Data.Work_ZipCode + ", " +
				Work_Data.Work_ZipCode_Name + ", " +
				Work_Data.Work_InformNo + ", " +
				Work_Data.Work_INformNo_Name + ", " +
				Work_Data.Work_INformNo_NameItem + ", " +
				Work_Data.Work_Remark + ", " +
				Work_Data.Work_CustName + ", " +
				Work_Data.Work_InComeTime + ", " +
				Work_Data.Work_ReplyUnit_Name + ", " +
				Work_Data.Work_Inform_Address + ", " +
				Work_Data.Work_Address + ", " +
				Work_Data.Work_Close_Date + ", " +
				Work_Data.Work_Status + ", " +
		        Work_Data.Work_BossRemark +
				") values("+
								"?, " +
								"?," +
								"?, " +
								"?," +
								"?," +
								"?," +
								"?," +
								"?," +
								"?," +
								"?," +
								"?," +
								"?," +
								"?," +
								"?," +
								"?);";
		db.execSQL(sql, new Object[]{fileno, zipcode, zipcodename, informno, informnoname, informnonameitem, remark,
				custname, incometime, replyunitname, informaddress, address, closedate, status, bossremark});
		db.close();
	}

	/**
	 * The SET order (reply unit, close date, address, status, boss remark) differs from the
	 * parameter order, and the binding array follows the SET order, with fileno last for the WHERE
	 * slot.
	 */
	public static void updatetWork_Data(Context context, String fileno, String replyunitname, String address,String closedate, String status, String bossremark) {
		SQLiteHelper dbHelper = new SQLiteHelper(context, "info.db",null,1) ;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "UPDATE work_data SET "+
				Work_Data.Work_ReplyUnit_Name + "= ?," +
				Work_Data.Work_Close_Date + "= ?," +
				Work_Data.Work_Address + "= ?,"+
				Work_Data.Work_Status + "= ?,"+
				Work_Data.Work_BossRemark + "= ?" +
				" WHERE WORK_FILE_NO =?";
		db.execSQL(sql, new Object[]{replyunitname, closedate, address, status, bossremark, fileno});
		db.close();
	}
}
