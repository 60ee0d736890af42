package tw.com.ralvobex.activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tw.com.ralvobex.app1999_android.R;
import tw.com.ralvobex.utilities.App;

/**
 * Date helpers for the week view. Dates are strings in year/month/day form, and Sunday is the
 * first day of the week.
 */
public class CityActivityDateController {
	
	/**
	 * 取得目前所在的周日
	 * @param _date 當日日期
	 * @return 傳回日期字串
	 */
	public String getWeekFirstDayStr(Date _date) {
		Calendar cal = Calendar.getInstance();  
		// DAY_OF_WEEK 1 is Sunday, so this moves the calendar to the Sunday of the same week.
		cal.setTime(_date);cal.set(cal.DAY_OF_WEEK, Calendar.SUNDAY); 
		
		// Month and day are not zero-padded. The "yyyy/MM/dd" parser still reads these strings,
		// for example "2015/3/8".
		return String.format("%d/%d/%d", cal.get(cal.YEAR),
												cal.get(cal.MONTH)+1,
												cal.get(cal.DAY_OF_MONTH));
	}
	
	/**
	 * 改變日期
	 * @param _str 字串型態日期
	 * @param _num 要偏移的量
	 * @return 傳回偏移後的日期
	 */
	public String changeWeekFirstDate(String _str, int _num) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		String s = null;
		
		try {
			Date dt = sdf.parse(_str);
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt);
			// Calendar.add rolls over month and year ends. Adding -7 to the 3rd of a month gives a
			// day in the month before.
			cal.add(Calendar.DATE, _num);
			dt = cal.getTime();
			s = dateToString(dt);
		} catch (ParseException e) {	
			e.printStackTrace();
		}		
		return s;
	}
	
	/**
	 * 將字串轉換為日期型態
	 * @param _str  字串型態日期
	 * @return 傳回日期型態日期
	 */
	public Date stringToDate(String _str) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		Date date = null;
		try {
			date = sdf.parse(_str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * 將日期型態日期轉為為字串型態
	 * @param _date 日期型態日期
	 * @return 傳回字串型態日期
	 */
	public String dateToString(Date _date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		return sdf.format(_date);
	}
	/**
	 * 將單一天數的日期型態日期轉為為當周日期七天的字串型態
	 * @param _date 日期型態日期
	 * @return 傳回字串型態日期陣列
	 */
	public String[] getWeekDate(Date _date){
		String[] strArray = new String[7];
		Calendar cal = Calendar.getInstance();  
		cal.setTime(_date);
		for(int i = 0; i < strArray.length ; i++){
			// Each pass sets the day within the same week as _date, giving Sunday in slot 0
			// through Saturday in slot 6.
			cal.set(cal.DAY_OF_WEEK, i + 1);
			strArray[i] = String.format("%d/%d/%d", cal.get(cal.YEAR),
					cal.get(cal.MONTH)+1,
					cal.get(cal.DAY_OF_MONTH));
		}
		return strArray;
	}
	/**
	 * 算出兩日期之間的天數差距
	 * @param rssDate 來自RSS的起始時間 
	 * @param selectDate 使用者選擇的時間
	 * @return 傳回相差的天數 (0 when a date cannot be read)
	 */
	public int calculateDate(String rssDate , String selectDate){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		Integer i = 0;
		try {
			java.util.Date dt1 = sdf.parse(rssDate);
			java.util.Date dt2 = sdf.parse(selectDate);

			Long ut1 = dt1.getTime();
			Long ut2 = dt2.getTime();
			Long time = ut2 - ut1;
			// The millisecond difference is divided by 86,400,000 and truncated toward zero. Both
			// inputs are parsed at midnight, so whole days come out exact unless a DST shift
			// changes the gap by an hour.
			i = (int) (time / (1000 * 3600 * 24)) ;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return i;
	}
	/**
	 * 算出預設日期(date_default)和呼叫端傳入的時間相差的天數
	 * @param rssDate 來自RSS的結束時間 
	 * @return 傳回相差的天數 (0 when a date cannot be read)
	 */
	public int calculateDate(String rssDate){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		Integer i = 0;
		try {
			// This measures the days from the date_default resource date to rssDate. The result is
			// positive when rssDate is later.
			java.util.Date dt1 = sdf.parse(App.getContext().getResources().getString(R.string.date_default));
			java.util.Date dt2 = sdf.parse(rssDate);
			Long ut1 = dt1.getTime();
			Long ut2 = dt2.getTime();
			Long time = ut2 - ut1;
			i = (int) (time / (1000 * 3600 * 24)) ;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return i;
	}
	
	/**
	 * 取得日期在當周是星期幾
	 * @param _date 日期
	 * @return 傳回數字
	 */
	public int getDayOfWeek(Date _date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(_date);
		// The result runs from 1 (Sunday) to 7 (Saturday).
		return cal.get(Calendar.DAY_OF_WEEK);
	}
}
