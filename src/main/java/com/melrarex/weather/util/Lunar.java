/*
 * Chinese lunar (lunisolar) date of a Gregorian day, for 1900-01-31 to the end of 2100. Each entry
 * of LUNAR_INFO describes one lunar year: bits 0-3 hold the leap month (0 for none), bit 16 the
 * length of that leap month (1 = 30 days), and bits 15..4 months 1..12 (1 = 30 days, else 29).
 * Lunar day 1 of month 1 of 1900 fell on 1900-01-31.
 */
package com.melrarex.weather.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Only the lunar day of the month is kept; the constructor subtracts year lengths and then month
 * lengths from a day count until what remains falls inside one month.
 */
public class Lunar {

	/**
	 * The index is the lunar year minus 1900, so these 201 entries cover the years 1900 to 2100.
	 */
	private static final long[] LUNAR_INFO = new long[] {
			0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
			0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x18da3, 0x095b0, 0x14977, // 1910
			0x04970, 0x0a4b0, 0x1b0b6, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
			0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
			0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
			0x06ca0, 0x0b550, 0x15355, 0x04db0, 0x025b0, 0x18573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
			0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
			0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
			0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x1ad47, 0x0ab60, 0x09570, // 1980
			0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096e5, 0x092e0, // 1990
			0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
			0x0a950, 0x0b4a0, 0x0bca4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x05270, 0x0a930, // 2010
			0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4f0, 0x05260, 0x0ea65, 0x0d520, // 2020
			0x0daa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
			0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
			0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0, // 2050
			0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
			0x092d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
			0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
			0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252, // 2090
			0x0d520, // 2100
	};

	private final int day;

	/**
	 * Converts the calendar's own year, month and day of month, whatever its time of day or zone.
	 */
	public Lunar(Calendar cal) {
		// Both calendars hold UTC midnight, so their difference is a whole number of days with no
		// zone or daylight-saving shift from the caller's calendar.
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// clear() drops the current time of day that a new calendar starts with; without it the
		// difference would carry stray hours.
		utc.clear();
		utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		Calendar base = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		base.clear();
		base.set(1900, Calendar.JANUARY, 31);
		// For 1900-02-01 the offset is 1, which passes through both loops unchanged and becomes
		// day 2.
		int offset = (int) ((utc.getTimeInMillis() - base.getTimeInMillis()) / Utils.DAY_IN_MILLI);
		if (offset < 0) {
			throw new IllegalArgumentException("date before 1900-01-31");
		}
		int year = 1900;
		// Stopping at 2100 keeps y - 1900 at no more than 200, the last index.
		while (year < 2100 && offset >= yearDays(year)) {
			offset -= yearDays(year);
			year++;
		}
		// A leap month follows the month of the same number, so with leap month 4 the walk goes 1,
		// 2, 3, 4, leap 4, 5.
		int leap = leapMonth(year);
		for (int month = 1; month <= 12; month++) {
			int days = monthDays(year, month);
			if (offset < days) {
				break;
			}
			offset -= days;
			if (month == leap) {
				days = leapDays(year);
				if (offset < days) {
					break;
				}
				offset -= days;
			}
		}
		// The remainder counts days after the 1st, so 0 becomes day 1.
		day = offset + 1;
	}

	/**
	 * The lunar day of the month, 1 to 30.
	 */
	public int getChinaDay() {
		return day;
	}

	/**
	 * A year is twelve 29-day months (348 days), plus one day for each 30-day month, plus any leap
	 * month.
	 */
	private static int yearDays(int y) {
		int sum = 348;
		// The mask goes from 0x8000 down to 0x10, twelve steps that stop before bits 3 to 0.
		for (int i = 0x8000; i > 0x8; i >>= 1) {
			if ((LUNAR_INFO[y - 1900] & i) != 0) {
				sum++;
			}
		}
		return sum + leapDays(y);
	}

	private static int leapMonth(int y) {
		return (int) (LUNAR_INFO[y - 1900] & 0xf);
	}

	private static int leapDays(int y) {
		// Bit 16 is read only when the year has a leap month.
		if (leapMonth(y) == 0) {
			return 0;
		}
		return (LUNAR_INFO[y - 1900] & 0x10000) != 0 ? 30 : 29;
	}

	private static int monthDays(int y, int m) {
		// Month 1 tests 0x8000 and month 12 tests 0x10, the same bits yearDays counts.
		return (LUNAR_INFO[y - 1900] & (0x10000 >> m)) != 0 ? 30 : 29;
	}
}
