package com.lanvanix.swappyapp.swappy.utility;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server times ("yyyy-MM-dd HH:mm:ss" in GMT) turned into local times, and the days and hours
 * since a time. datesString computes them; getDays and getHours read the last result.
 */
public class UtilitiesDate {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final long HOUR = 60 * 60 * 1000L;
	private static final long DAY = 24 * HOUR;

	private static int days;
	private static int hours;

	/**
	 * The GMT time in the device's time zone; a time that does not parse is given back as it is.
	 */
	public static String convertToLocalTime(String gmtTime) {
		if (gmtTime == null) {
			return null;
		}
		try {
			SimpleDateFormat gmt = new SimpleDateFormat(FORMAT, Locale.US);
			gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			return new SimpleDateFormat(FORMAT, Locale.US).format(gmt.parse(gmtTime));
		} catch (ParseException e) {
			return gmtTime;
		}
	}

	/**
	 * Counts the whole days and the hours beyond them from the local time to now.
	 */
	public static void datesString(String localTime) {
		try {
			Date date = new SimpleDateFormat(FORMAT, Locale.US).parse(localTime);
			long elapsed = Math.max(0, System.currentTimeMillis() - date.getTime());
			days = (int) (elapsed / DAY);
			hours = (int) (elapsed % DAY / HOUR);
		} catch (ParseException e) {
			days = 0;
			hours = 0;
		}
	}

	public int getDays() {
		return days;
	}

	public int getHours() {
		return hours;
	}

	/**
	 * The English name of a month numbered 1 to 12.
	 */
	public String convertToMonthString(int month) {
		return new DateFormatSymbols(Locale.ENGLISH).getMonths()[month - 1];
	}
}
