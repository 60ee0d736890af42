/*
 * Holds one countertemp row, an ID plus ten integer slots NO1 to NO10, and the column names
 * ControlSQL uses to build its countertemp statements.
 */
package tw.com.ralvobex.sql;

public class CounterTemp {
    public String ID;
    public Integer NO1, NO2, NO3, NO4, NO5, NO6, NO7, NO8, NO9, NO10;
    public static String sID = "ID";
    public static String sNO1 = "NO1";
    public static String sNO2 = "NO2";
    public static String sNO3 = "NO3";
    public static String sNO4 = "NO4";
    public static String sNO5 = "NO5";
    public static String sNO6 = "NO6";
    public static String sNO7 = "NO7";
    public static String sNO8 = "NO8";
    public static String sNO9 = "NO9";
    public static String sNO10 = "NO10";

}
