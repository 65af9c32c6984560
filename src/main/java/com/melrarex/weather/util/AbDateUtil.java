/*
 * Date formatting helpers.
 */
package com.melrarex.weather.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AbDateUtil {

	public static final String dateFormatYMDHMS_ = "yyyy-MM-dd HH:mm:ss";

	public static String getStringByFormat(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * The current time of day to the minute, seconds always "00": at 07:00:42 it gives "07:00:00",
	 * so a once-a-minute check against "07:00:00" matches during that minute.
	 */
	public static String getLastTimeOfDayString() {
		return new SimpleDateFormat("HH:mm:00", Locale.ENGLISH).format(new Date());
	}
}
