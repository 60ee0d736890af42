/*
 * Defines the app's SQLite schema as an SQLiteOpenHelper. On first open it creates nine tables
 * inside one transaction, taking every column name from the static constants of the row classes
 * such as SettingStruct, Work_Data and Mail_temp. Each statement uses CREATE TABLE IF NOT EXISTS,
 * so running it against a database that already has some tables only adds the missing ones. On
 * upgrade it drops only the setting table and reruns the same creation path.
 */
package tw.com.ralvobex.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Name of the database file. The constructor takes the name as a parameter, so this constant
	 * takes effect only where a caller passes it.
	 */
	public static final String DB_NAME="info.db";
	public static final String SETTING_TABLE="setting";
	public static final String MAIL_TABLE="mail";
	public static final String COUNTERTEMP_TABLE="countertemp";
	public static final String REPLY_TABLE="reply";
	public static final String WORKDATA_TABLE="work_data";
	public static final String NEWS_TABLE="news";
	public static final String MAILCOUNT_TABLE="mail_count";
	public static final String MAILTEMP_TABLE="mail_temp";
	public static final String WORKTEMP_TABLE="work_temp";
	
	/**
	 * Passes every argument unchanged to SQLiteOpenHelper, which calls onCreate when the database
	 * is first opened and onUpgrade when the given version is higher than the stored one.
	 */
	public SQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Groups all the CREATE statements in one transaction, which is committed only after
		// setTransactionSuccessful is reached.
		db.beginTransaction();
	      // Builds e.g. CREATE TABLE IF NOT EXISTS setting(ID integer primary key asc
	      // autoincrement,NAME VARCHAR,...). Renaming a constant therefore renames the column only
	      // in newly created databases.
	      String SQLSettingCmd="CREATE TABLE IF NOT EXISTS " + SETTING_TABLE+"("+SettingStruct.sID+" integer primary key asc autoincrement,"+
	     SettingStruct.sNAME+" VARCHAR,"+SettingStruct.sTEL+" VARCHAR,"+SettingStruct.sMAIL+" VARCHAR,"+SettingStruct.sSECTION+" integer,"+SettingStruct.sZONE+" integer,"
	       +SettingStruct.sADDRESS+" VARCHAR"+")";
	      
	      db.execSQL(SQLSettingCmd);
	      
	      String SQLMailCmd="CREATE TABLE IF NOT EXISTS " + MAIL_TABLE +"("+MailStruct.sID+" integer primary key asc autoincrement,"+MailStruct.sCASE_ID+" VARCHAR,"+
	      MailStruct.sMAIL_ID+" VARCHAR,"+MailStruct.sRECEIVE+" VARCHAR,"+MailStruct.sCREATE_DATE+" VARCHAR,"+MailStruct.sTITLE+" VARCHAR,"+MailStruct.sCONTEXT+" VARCHAR"+")";
	      db.execSQL(SQLMailCmd);

	      String SQLCounterCmd="CREATE TABLE IF NOT EXISTS " + COUNTERTEMP_TABLE+"("+CounterTemp.sID+" integer primary key asc autoincrement,"+
	     CounterTemp.sNO1+" integer,"+CounterTemp.sNO2+" integer,"+CounterTemp.sNO3+" integer,"+CounterTemp.sNO4+" integer,"+CounterTemp.sNO5+" integer,"
	       +CounterTemp.sNO6+" integer,"+CounterTemp.sNO7+" integer,"+CounterTemp.sNO8+" integer,"+CounterTemp.sNO9+" integer,"+CounterTemp.sNO10+" integer"+")";
	      db.execSQL(SQLCounterCmd);
	      
	      // Column types here are spelled CARCHAR. SQLite accepts any type name, and because this
	      // one contains CHAR the columns get TEXT affinity.
	      String SQLReplyCmd="CREATE TABLE IF NOT EXISTS " + REPLY_TABLE+"("+ReplyStruct.sID+" integer primary key asc autoincrement,"+ReplyStruct.Reply_Case_ID+" CARCHAR,"+
	      ReplyStruct.Reply_Title+" CARCHAR,"+ReplyStruct.Reply_Context+" CARCHAR,"+ReplyStruct.Reply_ID+" CARCHAR,"+ReplyStruct.Reply_Unit+" CARCHAR,"+ReplyStruct.Reply_Room
	      +" CARCHAR,"+ReplyStruct.Reply_Finish+" CARCHAR,"+ReplyStruct.Reply_Man+" CARCHAR,"+ReplyStruct.Reply_Phone+" CARCHAR,"+ReplyStruct.Reply_Attached+" CARCHAR,"+ReplyStruct.Attached_Path+" CARCHAR"+")";
	     db.execSQL(SQLReplyCmd);
	     
	      // Sixteen columns, one for each Work_Data constant, in the same order as its fields. ID
	      // is the only non-text column.
	      String SQLWorkDataCmd="CREATE TABLE IF NOT EXISTS " + WORKDATA_TABLE+"("+Work_Data.sID+" integer primary key asc autoincrement,"+Work_Data.Work_File_NO+" CARCHAR,"+
	    		  Work_Data.Work_ZipCode+" CARCHAR,"+Work_Data.Work_ZipCode_Name+" CARCHAR,"+Work_Data.Work_InformNo+" CARCHAR,"+Work_Data.Work_INformNo_Name+" CARCHAR,"+
	    		  Work_Data.Work_INformNo_NameItem+" CARCHAR,"+Work_Data.Work_Remark+" CARCHAR,"+Work_Data.Work_CustName+" CARCHAR,"+Work_Data.Work_InComeTime+" CARCHAR,"+
	    		  Work_Data.Work_ReplyUnit_Name+" CARCHAR,"+Work_Data.Work_Inform_Address+" CARCHAR,"+Work_Data.Work_Address+" CARCHAR,"+Work_Data.Work_Close_Date+" CARCHAR,"+
	    		  Work_Data.Work_Status+" CARCHAR,"+Work_Data.Work_BossRemark+" CARCHAR"+")";
	      db.execSQL(SQLWorkDataCmd);
	      
	      // news declares no primary key, so the schema does not reject duplicate SSID rows. Each
	      // row still gets SQLite's implicit rowid.
	      String SQLNewsCmd="CREATE TABLE IF NOT EXISTS " + NEWS_TABLE+"("+NewsStruct.sSSID+" VARCHAR,"+NewsStruct.sTITLE+" VARCHAR,"+NewsStruct.sPUB_DATE+" VARCHAR,"
	      +NewsStruct.sKEYWORDS+" VARCHAR,"+NewsStruct.sDESCRIPTION+" VARCHAR"+")";
	      db.execSQL(SQLNewsCmd);
	      // Here ID is a plain VARCHAR with no key or autoincrement, so no value is generated for
	      // it on insert. COUNT is the only integer column.
	      String SQLMailCountCmd="CREATE TABLE IF NOT EXISTS " + MAILCOUNT_TABLE+"("+Mail_count.sID+" VARCHAR,"+Mail_count.sCASE_ID+" VARCHAR,"+
	      Mail_count.sMAIL_ID+" VARCHAR,"+Mail_count.sCOUNT+" integer"+")";
	      db.execSQL(SQLMailCountCmd);
	      
	      String SQLMailTempCmd="CREATE TABLE IF NOT EXISTS " + MAILTEMP_TABLE+"("+Mail_temp.sID+" integer primary key asc autoincrement,"+ 
	    		  Mail_temp.sTITLE+" VARCHAR,"+Mail_temp.sCONTEXT+" VARCHAR,"+Mail_temp.sNAME+" VARCHAR,"+Mail_temp.sTEL+" VARCHAR,"+Mail_temp.sMAIL+" VARCHAR"+")";
	      db.execSQL(SQLMailTempCmd);
	      
	      // SECTION, ITEM and ITEMS are declared integer while Work_temp holds them as Strings.
	      // Integer affinity stores numeric text such as "3" as the number 3.
	      String SQLWorkTempCmd="CREATE TABLE IF NOT EXISTS " + WORKTEMP_TABLE+"("+Work_temp.sID+" integer primary key asc autoincrement,"+Work_temp.sSECTION
	    		  +" integer,"+Work_temp.sITEM+" integer,"+Work_temp.sITEMS+" integer,"+Work_temp.sCONTEXT+" VARCHAR,"+Work_temp.sNAME+" VARCHAR,"+Work_temp.sTEL+" VARCHAR,"+
	    		  Work_temp.sPHONE+" VARCHAR,"+Work_temp.sMAIL+" VARCHAR"+")";
	      db.execSQL(SQLWorkTempCmd);
	    
		  // Marks the transaction for commit; without it endTransaction would roll back every
		  // table created above.
		  db.setTransactionSuccessful();
		  db.endTransaction();
	   
	    Log.v("DATABASE", "SQLiteHelper create success!");
	}

	/**
	 * On any version increase only setting is dropped and recreated. IF NOT EXISTS leaves the
	 * other eight tables and their rows as they were, so a changed definition for them takes
	 * effect only in a freshly created database.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop the table
		   db.execSQL("DROP TABLE IF EXISTS " + SETTING_TABLE);

		// re-create database
		onCreate(db);
		
	}

}
