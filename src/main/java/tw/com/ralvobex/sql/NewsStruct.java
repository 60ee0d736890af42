/*
 * Column-name constants and per-row public fields for the news table, which SQLiteHelper creates
 * with all-VARCHAR columns and no declared key.
 */
package tw.com.ralvobex.sql;

public class NewsStruct {
	public static String sSSID="SSID";
	public static String sTITLE="TITLE";
	public static String sPUB_DATE="PUB_DATE";
	public static String sKEYWORDS="KEYWORDS";
	public static String sDESCRIPTION="DESCRIPTION";
	public String SSID;
	public String TITLE;
	public String PUB_DATE;
	public String KEYWORDS;
    public String DESCRIPTION;
}
