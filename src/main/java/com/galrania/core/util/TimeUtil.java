package com.galrania.core.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Datetime Util
 * */
public class TimeUtil {
	public final static String STYLE_FULL_ZH_ALL = "yyyy年MM月dd日 HH时mm分ss秒";
	public final static String STYLE_FULL_ZH = "yyyy年MM月dd日 HH:mm:ss";
	public final static String STYLE_FULL_24 = "yyyy-MM-dd HH:mm:ss";
	/**
	 * hh is the 12-hour clock with no am/pm marker, so 01:00 and 13:00 print alike.
	 */
	public final static String STYLE_FULL_12 = "yyyy-MM-dd hh:mm:ss";
	public final static String STYLE_NO_YEAR = "MM-dd HH:mm:ss";
	public final static String STYLE_NO_SECOND = "yyyy-MM-dd HH:mm";
	public final static String STYLE_NO_SPLIT = "yyyyMMddHHmmss";
	public final static String STYLE_NO_DATA = "HH:mm:ss";

	/**
	 * Formats the time style
	 * 
	 * @param date
	 *            --ParsedDate
	 * @param style
	 *            --StyleString
	 * @return format time, or "" if formatting fails
	 */
	public static String timeFormat(Date date, String style) {
		String time = "";
		try {
			// A new formatter on each call, since SimpleDateFormat is not safe to share between
			// threads. Any failure, such as a bad pattern or a null date, yields "" instead of
			// throwing.
			DateFormat df = new SimpleDateFormat(style);
			time = df.format(date);
		} catch (Exception e) {
		}
		return time;
	}

	/**
	 * Formats the time style
	 * 
	 * @param date
	 *            --ParsedDate in milliseconds
	 * @param style
	 *            --StyleString
	 * @return format time
	 */
	public static String timeFormat(long date, String style) {
		return timeFormat(new Date(date), style);
	}

	/**
	 * Formats the time style
	 * 
	 * @param date
	 *            --ParsedDate in milliseconds
	 * @param style
	 *            --StyleString
	 * @return format time
	 */
	public static String timeFormat(String date, String style) {
		// Long.parseLong runs outside the try, so a non-numeric string throws
		// NumberFormatException.
		return timeFormat(Long.parseLong(date), style);
	}

	/**
	 * Formats the time relative to today: "今天" or "昨天" plus the time,
	 * otherwise the full date and time
	 * 
	 * @param date
	 *            --ParsedDate
	 * @return format time
	 */
	public static String timeFormat(Date date) {
		
		Calendar calToday = Calendar.getInstance();
		calToday.setTime(new Date());
		// Cloned so yesterday comes from the same instant. YEAR is compared too, because one day
		// before 1 January is 31 December of the previous year.
		Calendar calYesterday = (Calendar) calToday.clone();
		calYesterday.add(Calendar.DAY_OF_YEAR, -1);
		Calendar calInput = Calendar.getInstance();
		calInput.setTime(date);

		String result;
		if (calInput.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)
				&& calInput.get(Calendar.DAY_OF_YEAR) == calToday
				.get(Calendar.DAY_OF_YEAR)) {
			result = "今天  "+timeFormat(date, TimeUtil.STYLE_NO_DATA );
		} else if (calInput.get(Calendar.YEAR) == calYesterday.get(Calendar.YEAR)
				&& calInput.get(Calendar.DAY_OF_YEAR) == calYesterday
				.get(Calendar.DAY_OF_YEAR)) {
			result = "昨天 "+ timeFormat(date, TimeUtil.STYLE_NO_DATA );
		} else {
			// Future days also land here and get the full format.
			result = timeFormat(date, TimeUtil.STYLE_FULL_24 );
		}
		return result;
	}

	/**
	 * Formats the time relative to today
	 * 
	 * @param date
	 *            --ParsedDate in milliseconds
	 * @return format time
	 */
	public static String timeFormat(long date) {
		return timeFormat(new Date(date));
	}

	/**
	 * Formats the time relative to today
	 * 
	 * @param date
	 *            --ParsedDate in milliseconds
	 * @return format time
	 */
	public static String timeFormat(String date) {
		return timeFormat(Long.parseLong(date));
	}

	/**
	 * Converts a duration in milliseconds to a time string
	 * 
	 * @param millsTime
	 * @param isZh_cn
	 *            true to use Chinese unit suffixes instead of colons
	 * @return the duration text
	 */
	public static String covert2Time(int millsTime, boolean isZh_cn) {
		// Integer division drops leftover milliseconds, e.g. 1999 gives 1.
		int second = millsTime / 1000;
		if (second <= 9) {
			// Up to 9 seconds pads to two digits, e.g. 5000 gives "05" or "05秒". Negative input
			// gives "00" with no suffix.
			return second < 0 ? "00" : "0" + second
					+ (isZh_cn ? "秒" : "");
		}
		int minute, hour;
		hour = minute = 0;
		// Example: 3725000 ms is 3725 s, then 62 min 5 s, then 1 h 2 min 5 s, giving "1:02:05" or
		// "1时02分05秒".
		if (second >= 60) {
			minute = second / 60;
			second = second % 60;
		}
		if (minute >= 60) {
			hour = minute / 60;
			minute = minute % 60;
		}

		StringBuffer sb = new StringBuffer();

		sb.append(hour > 0 ? hour + (isZh_cn ? "时" : ":") : "");
		// With zero minutes the plain form still prints "00:", e.g. 45000 gives "00:45", while the
		// Chinese form gives "45秒".
		sb.append(minute > 0 ? (hour > 0 && minute < 10 ? "0" : "") + minute
				+ (isZh_cn ? "分" : ":") : (isZh_cn ? "" : "00:"));
		sb.append(((minute > 0 || hour > 0) && second < 10 ? "0" : "")
				+ (isZh_cn ? second + "秒" : second));
		return sb.toString();
	}
}
