/*
 * Tests the city pages of MainActivity against fetched weather. It checks header values, the
 * forecast row, the saved last page, deletion of a city the provider doesn't know, and
 * pull-to-refresh online and offline. It also covers page lookup by city id and a shortened
 * forecast. The static helpers text and page are shared with SideMenuTest; page polls until the
 * fragment at an index has a view with a non-empty temperature, the sign that data has been bound.
 */
package com.melrarex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.melrarex.weather.adapter.MainPagerAdapter;
import com.melrarex.weather.config.PreferenceUtils;
import com.melrarex.weather.engine.WeatherEngine;
import com.melrarex.weather.engine.WeatherInfo;
import com.melrarex.weather.fragment.WeatherFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherPagesTest extends AppTest {

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Waits until page i of the activity shows a header temperature. */
	static WeatherFragment page(final MainActivity a, final int i) throws Exception {
		// Each condition guards the next: the count is checked before getItem(i), and the view
		// before its text is read.
		waitFor(() -> a.mPagerAdapter.getCount() > i && a.mPagerAdapter.getItem(i).getView() != null
				&& !text(a.mPagerAdapter.getItem(i).getView(), R.id.temperature).isEmpty());
		return a.mPagerAdapter.getItem(i);
	}

	@Test
	public void cityPageShowsFetchedWeatherAndPageChoiceIsSaved() throws Exception {
		addCity("2161853", "Shenzhen");
		addCity("28743736", "Delhi");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		View v = page(a, 0).getView();
		assertEquals("18", text(v, R.id.temperature));
		assertEquals(a.getString(R.string.weather_32), text(v, R.id.weather_description));
		assertEquals("20°", text(v, R.id.temp_high));
		assertEquals("14°", text(v, R.id.temp_low));
		SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
		day.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		assertEquals(day.format(new Date()), text(v, R.id.copyright));
		ListView list = (ListView) v.findViewById(R.id.weather_content_listview);
		// Row 1 holds the forecast strip and the humidity and index cards; forecast1 is today's
		// weekday and forecast2 the weekday 86400000 ms later.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(new SimpleDateFormat("E").format(new Date()), text(row.findViewById(R.id.forecast1), R.id.weather_forecast_week));
		assertEquals(new SimpleDateFormat("E").format(new Date(System.currentTimeMillis() + 86400000L)),
				text(row.findViewById(R.id.forecast2), R.id.weather_forecast_week));
		assertEquals(a.getString(R.string.weather_humidity, "65%"), text(row, R.id.weather_now_humidity));
		assertEquals(a.getString(R.string.c_to_4), text(row.findViewById(R.id.clothe_index), R.id.index_desc_tv));

		((ViewPager) a.findViewById(R.id.main_pager)).setCurrentItem(1);
		assertEquals("24°", text(page(a, 1).getView(), R.id.temp_high));
		// Moving to page 1 saves its city as the last city, and a newly built MainActivity must
		// open on that page.
		waitFor(() -> "28743736".equals(PreferenceUtils.getLastCityID(a)));
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ((ViewPager) again.findViewById(R.id.main_pager)).getCurrentItem() == 1);
	}

	@Test
	public void cityUnknownToProviderIsDeleted() throws Exception {
		addCity("1", "Atlantis");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The provider has no data for id "1", so the city is deleted with the
		// city_weather_not_found toast; with no city left, the activity finishes and opens
		// AddCityActivity.
		waitFor(() -> a.isFinishing());
		Intent next = nextStartedActivity();
		assertEquals(AddCityActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Welcome", next.getStringExtra("startBy"));
		assertEquals(a.getString(R.string.city_weather_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(0, WeatherApplication.getInstance().getAllCitys().size());
	}

	/** A pull after an earlier refresh finished fetches again. */
	@Test
	public void everyPullFetchesAgain() throws Exception {
		addCity("2161853", "Shenzhen");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		WeatherFragment f = page(a, 0);
		WeatherEngine engine = WeatherApplication.getInstance().getWeatherEngine();
		// Waiting for the last city id lets the first load settle before the first pull.
		waitFor(() -> "2161853".equals(PreferenceUtils.getLastCityID(a)));
		PullToRefreshScrollView pull = (PullToRefreshScrollView) f.getView().findViewById(R.id.pull_refresh_scrollview);
		for (int i = 0; i < 2; i++) {
			// Each round keeps the cached object, pulls, then waits for a different object and a
			// stopped spinner; two rounds show that a pull after a finished refresh fetches again.
			final WeatherInfo before = engine.getCache("2161853");
			f.onRefresh(pull);
			waitFor(() -> engine.getCache("2161853") != before && !pull.isRefreshing());
			// The fragment must hold the very object now in the cache.
			assertTrue(f.mWeatherInfo == engine.getCache("2161853"));
		}
	}

	/** Offline, a pull says so and ends at once instead of spinning on. */
	@Test
	public void offlinePullEnds() throws Exception {
		addCity("2161853", "Shenzhen");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		WeatherFragment f = page(c.get(), 0);
		shadowOf((ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The pause and resume run after the network is removed, so the activity goes through
		// onResume offline.
		c.pause().resume();
		PullToRefreshScrollView pull = (PullToRefreshScrollView) f.getView().findViewById(R.id.pull_refresh_scrollview);
		// Refreshing is forced on first, so the later assertion shows that onRefresh turns it off.
		pull.setRefreshing(true);
		f.onRefresh(pull);
		assertEquals(c.get().getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
		assertFalse(pull.isRefreshing());
	}

	/** A page made by city id carries the id where WeatherFragment reads it. */
	@Test
	public void pageMadeByCityIdCarriesCityId() throws Exception {
		addCity("2161853", "Shenzhen");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A separate adapter with its own ViewPager, apart from the activity's pager.
		MainPagerAdapter adapter = new MainPagerAdapter(a, new ViewPager(a));
		adapter.addTab("28743736", 0);
		// An id that was never added gives null rather than a page.
		assertNull(adapter.getItem("1"));
		assertEquals("28743736", adapter.getItem("28743736").getArguments().getString("cityId"));
	}

	/** Four cached days, the latest without a high, still give a page and today. */
	@Test
	public void shortForecastStillShowsPageAndToday() throws Exception {
		addCity("2161853", "Shenzhen");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		WeatherFragment f = page(a, 0);
		// Keeping entries 1 to 4 of the six-day forecast moves today from index 1 to index 0 and
		// leaves four days.
		ArrayList<WeatherInfo.DayForecast> days = new ArrayList<WeatherInfo.DayForecast>(f.mWeatherInfo.getDayForecast().subList(1, 5));
		Field high = WeatherInfo.DayForecast.class.getDeclaredField("tempHigh");
		Field code = WeatherInfo.DayForecast.class.getDeclaredField("conditionCode");
		high.setAccessible(true);
		code.setAccessible(true);
		// Reflection sets the last day's high to "N/A" and today's condition code to "26".
		high.set(days.get(3), "N/A");
		code.set(days.get(0), "26");
		f.setWeatherInfo(new WeatherInfo(days));
		ListView list = (ListView) f.getView().findViewById(R.id.weather_content_listview);
		View row = list.getAdapter().getView(1, null, list);
		// With today now at index 0, today's weekday appears in forecast2 instead of forecast1.
		assertEquals(new SimpleDateFormat("E").format(new Date()), text(row.findViewById(R.id.forecast2), R.id.weather_forecast_week));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The stored condition is cleared to 0 first, so a 26 afterward can only come from today's
		// forecast; the one-second idles let posted work run.
		PreferenceUtils.setLastCondition(a, 0);
		f.updateTodayInfo();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(26, PreferenceUtils.getLastCondition(a));
	}
}
