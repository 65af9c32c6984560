/*
 * Tests WeatherEngine and its provider against the forecast service. The cache must survive a new
 * engine instance, and a forecast parses into six days with yesterday at index 0 and today at
 * index 1. The unit flag switches between Celsius and Fahrenheit, and WeatherResProvider makes
 * display copies. Staleness follows the sync date, and HttpRetriever gives null for an invalid
 * URL.
 */
package com.melrarex.weather.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melrarex.weather.AppTest;
import com.melrarex.weather.fragment.WeatherFragment;
import com.melrarex.weather.http.MAjaxParams;
import com.melrarex.weather.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherEngineTest extends AppTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final WeatherProvider provider = WeatherEngine.getInstance(ctx).getWeatherProvider();

	/**
	 * Formats a time in the Asia/Shanghai zone with English names, the form the expected dates are
	 * compared in.
	 */
	private static String shanghai(String pattern, long time) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		return f.format(new Date(time));
	}

	@Test
	public void cacheSurvivesNewEngine() throws Exception {
		WeatherEngine first = WeatherEngine.getInstance(ctx);
		first.setToCache(first.getWeatherProvider().getWeatherInfo("2161853", "Shenzhen", true), "2161853");
		WeatherEngine second = WeatherEngine.getInstance(ctx);
		// Each getInstance call yields a new engine, so the cached value can only come from
		// storage outside the instance.
		assertNotSame(first, second);
		WeatherInfo stored = second.getCache("2161853");
		assertEquals("18", stored.getDayForecast().get(1).getTemperature());
		assertEquals("Shenzhen", stored.getDayForecast().get(1).getCity());
		// An id that was never cached gives null.
		assertNull(second.getCache("28743736"));
	}

	@Test
	public void parsesSixDaysWithTodayAtIndexOne() throws Exception {
		List<WeatherInfo.DayForecast> days = provider.getWeatherInfo("2161853", "Shenzhen", true).getDayForecast();
		assertEquals(6, days.size());
		long now = System.currentTimeMillis();
		for (int i = 0; i < 6; i++) {
			// Index i holds the day i-1 days from now, so index 0 is yesterday and index 1 today.
			assertEquals(shanghai("dd MMM yyyy", now + (i - 1) * 86400000L), days.get(i).getDate());
			int type = Utils.getDayType(Utils.yahooDateTimeZoneSdf.parse(days.get(i).getDatetime()));
			// getDayType gives 0 and 1 for the first two days and 2 for every later one, hence
			// Math.min(i, 2).
			assertEquals(Math.min(i, 2), type);
		}
		// Yesterday has no current temperature, so it reads "N/A".
		assertEquals("N/A", days.get(0).getTemperature());
		assertEquals("18", days.get(1).getTemperature());
		assertEquals("Sunny", days.get(1).getCondition());
		assertEquals("32", days.get(1).getConditionCode());
		assertEquals("6:59 am", days.get(1).getSunRise());
		try {
			// The unknown id must throw WeatherDataNotFoundException; returning normally fails the
			// test.
			provider.getWeatherInfo("1", "Atlantis", true);
			throw new AssertionError("unknown city gave weather");
		} catch (WeatherDataNotFoundException expected) {
		}
	}

	@Test
	public void unitChoiceAndDisplayCopy() throws Exception {
		WeatherInfo.DayForecast c = provider.getWeatherInfo("2161853", "Shenzhen", true).getDayForecast().get(1);
		// true asks for Celsius (high 20) and false for Fahrenheit (high 68, current 64).
		WeatherInfo.DayForecast f = provider.getWeatherInfo("2161853", "Shenzhen", false).getDayForecast().get(1);
		assertEquals("20", c.getTempHigh());
		assertEquals("68", f.getTempHigh());
		assertEquals("64", f.getTemperature());
		WeatherResProvider res = provider.getWeatherResProvider();
		// getPreFixedWeatherInfo returns a copy with units and words: wind 13 km/h or 8 mph,
		// direction 45 as Northeast, humidity with %, and range as low~high; c itself keeps the
		// raw "45".
		WeatherInfo.DayForecast cText = res.getPreFixedWeatherInfo(ctx, c);
		assertEquals("13 km/h", cText.getWindSpeed());
		assertEquals("8 mph", res.getPreFixedWeatherInfo(ctx, f).getWindSpeed());
		assertEquals("Northeast", cText.getWindDirection());
		assertEquals("65%", cText.getHumidity());
		assertEquals("14°~20°", cText.getTempRange());
		assertEquals("45", c.getWindDirection());
	}

	/** The sync time comes from lastBuildDate read in the city's zone; data synced on another day is stale. */
	@Test
	public void staleCheckComparesSyncDates() throws Exception {
		JSONObject answer = new JSONObject(HttpRetriever.retrieve(MAjaxParams.weatherUrl + "forecast.do?cityId=2161853&unit=c"));
		WeatherFragment page = new WeatherFragment();
		// A page without weather info needs refreshing; one parsed from the current answer does
		// not.
		assertTrue(page.needRefreshData());
		page.mWeatherInfo = RemoteWeatherProvider.parseForecast(answer);
		assertFalse(page.needRefreshData());
		// Now is rounded down to the whole minute, since the date format keeps only minutes, then
		// moved two days back.
		long before = System.currentTimeMillis() / 60000 * 60000 - 2 * 86400000L;
		answer.put("lastBuildDate", shanghai("EEE, dd MMM yyyy h:mm a zzz", before));
		page.mWeatherInfo = RemoteWeatherProvider.parseForecast(answer);
		// The parser's sync stamp must equal that time in localSyncDateSdf, so lastBuildDate is
		// read in the city's zone; data two days old needs refreshing.
		assertEquals(WeatherProvider.localSyncDateSdf.format(new Date(before)),
				page.mWeatherInfo.getDayForecast().get(1).getSynctimestamp());
		assertTrue(page.needRefreshData());
	}

	/** A URL that is not a valid URI gives the documented null, not a crash. */
	@Test
	public void invalidUrlGivesNull() {
		// The space in "New York" makes the string an invalid URI.
		assertNull(HttpRetriever.retrieve(MAjaxParams.weatherUrl + "locations.do?name=New York"));
	}
}
