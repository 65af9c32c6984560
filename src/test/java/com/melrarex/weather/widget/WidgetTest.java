/*
 * Drives the weather widget under Robolectric the way a home screen would. The Host shadow hands
 * provider-wide view updates to every widget, and addWidget creates a widget, runs the
 * WeatherUpdateService start that this triggers, and returns the widget's inflated view for
 * reading. Tests use it with saved cities and location fixes to check the fresh-install default
 * city and its replacement by a located one, including while MainActivity is in the background or
 * closed. Other tests check alarms, the calendar, the configure activity and the trend graph. The
 * static helpers app, host and text are shared with PushTest.
 */
package com.melrarex.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.melrarex.weather.AddCityActivity;
import com.melrarex.weather.CityTestBase;
import com.melrarex.weather.MainActivity;
import com.melrarex.weather.R;
import com.melrarex.weather.WeatherApplication;
import com.melrarex.weather.config.PreferenceUtils;
import com.melrarex.weather.engine.WeatherInfo.DayForecast;
import com.melrarex.weather.engine.WeatherProvider.City;
import com.melrarex.weather.view.TemperatureGraphView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Installs the Host shadow, so updates sent by provider reach the views of every widget created in
 * these tests.
 */
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest extends CityTestBase {

	/** The home screen's part: views pushed for the provider reach each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// The base shadow applies updates by widget id; this looks up every id bound to the
			// provider and reuses that path, so an update for the component name reaches all of
			// them.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static Host host() {
		// Shadow.extract returns the shadow installed for the manager, which is Host because of
		// the class config.
		return Shadow.extract(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	static String text(View v, int id) {
		// The id must name a TextView, or the cast throws.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Adds a widget as the home screen does and runs the update service it starts. */
	static View addWidget() throws Exception {
		// Robolectric's createWidget binds a new id to the provider and calls its onUpdate, which
		// is expected to start the service captured below.
		int id = host().createWidget(WeatherWidget4x4.class, R.layout.widget_weathertrendwidget4x4);
		Intent[] start = new Intent[1];
		waitFor(() -> (start[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
		// Checks that the start targets WeatherUpdateService before running it.
		assertEquals(WeatherUpdateService.class.getName(), start[0].getComponent().getClassName());
		Robolectric.buildService(WeatherUpdateService.class, start[0]).create().startCommand(0, 1);
		View v = host().getViewFor(id);
		// A non-empty city name is taken as the sign that the update has reached this widget.
		waitFor(() -> text(v, R.id.tv_wt_city).length() > 0);
		return v;
	}

	@Test
	public void widgetShowsFetchedWeatherAndRedrawsOnForceUpdate() throws Exception {
		addCity("2161853", "Shenzhen");
		View v = addWidget();
		assertEquals("Shenzhen", text(v, R.id.tv_wt_city));
		assertEquals("18", text(v, R.id.tv_wt_curr_tmp));
		assertEquals("Sunny", text(v, R.id.tv_wt_condition));
		// The range joins low and high with degree signs: low 14 and high 20 give 14°~20°.
		assertEquals("14°~20°", text(v, R.id.tv_wt_weather_tmp));

		// The second widget's service start is never run, so it begins blank.
		View second = host().getViewFor(host().createWidget(WeatherWidget4x4.class, R.layout.widget_weathertrendwidget4x4));
		assertEquals("", text(second, R.id.tv_wt_city));
		// The force-update broadcast refreshes widgets through Host, and this is how the second
		// one gets its city.
		app().sendBroadcast(new Intent(WeatherUpdateService.ACTION_FORCE_UPDATE));
		waitFor(() -> "Shenzhen".equals(text(second, R.id.tv_wt_city)));
	}

	/** With no fix yet, the SIM's default city (MCC 520 when none: Bangkok) stands in until a fix. */
	@Test
	public void freshInstallAddsDefaultCityThatALocatedCityReplaces() throws Exception {
		// An update broadcast for widget id 1 with no saved cities acts as a fresh install, which
		// adds the default city.
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), WeatherWidget4x4.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 }));
		waitFor(() -> WeatherApplication.getInstance().isExistCity("1225448"));
		// isAutoAdd marks the default city, the one that the located city replaces later in this
		// test.
		assertTrue(WeatherApplication.getInstance().getAllCitys().get(0).isAutoAdd);
		assertEquals(Arrays.asList("1225448"), ids(db().getAllCities()));
		// The list is reloaded from the database, as BOOT_COMPLETED does, before the fix.
		List<City> before = WeatherApplication.getInstance().getAllCitys();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), WeatherWidget4x4.class));
		// before is compared by reference, so the wait ends when a new list object is loaded,
		// whatever it holds.
		waitFor(() -> WeatherApplication.getInstance().getAllCitys() != before);
		fix("Shenzhen", 22.55, 114.06);
		// The saved cities become exactly the located city, so the default city was removed rather
		// than kept beside it.
		waitFor(() -> ids(db().getAllCities()).equals(Arrays.asList("2161853")));
		assertEquals("2161853", WeatherApplication.getInstance().getAllCitys().get(0).id);
		assertEquals(1, WeatherApplication.getInstance().getAllCitys().size());
		// The init flag must be set once the located city has been handled; other tests wait on it
		// for that reason.
		assertTrue(PreferenceUtils.getPrefs(app()).getBoolean(PreferenceUtils.IS_INIT_KEY, false));
	}

	/** A located city that is already saved, here the default one, stays a single city. */
	@Test
	public void locatedDefaultCityStaysSingle() throws Exception {
		placeWidgetOnFreshInstall();
		// The fix names the default city itself, so the saved list must stay at its one id and
		// gain no duplicate.
		fix("Bangkok", 13.756, 100.502);
		waitFor(() -> PreferenceUtils.getPrefs(app()).getBoolean(PreferenceUtils.IS_INIT_KEY, false));
		assertEquals(Arrays.asList("1225448"), ids(db().getAllCities()));
	}

	/**
	 * Ids of the app's in-memory list, in order, for comparison with the database's.
	 */
	private static List<String> listedIds() {
		List<String> ids = new ArrayList<String>();
		for (City c : WeatherApplication.getInstance().getAllCitys()) {
			ids.add(c.id);
		}
		return ids;
	}

	private static void placeWidgetOnFreshInstall() throws Exception {
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), WeatherWidget4x4.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 }));
		LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		// Returns only once a location listener is registered, so a fix sent afterwards is
		// delivered.
		waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/**
	 * With the app left in the background, the widget's default city and then a located one reach
	 * the app's list once each, as saved, and the pages follow when the app comes back.
	 */
	@Test
	public void widgetAfterAppLeftKeepsListAndPagesAsSaved() throws Exception {
		addCity("1132599", "Seoul");
		addCity("1118370", "Tokyo");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		// setup runs create, start and resume; the wait lets the pager load both saved cities.
		waitFor(() -> a.mPagerAdapter.getCount() == 2);
		// Paused and stopped but not destroyed, so the activity stays in the background while the
		// widget runs.
		controller.pause().stop();
		placeWidgetOnFreshInstall();
		// The default city is appended after the two user-saved cities, and the in-memory list
		// must match.
		assertEquals(Arrays.asList("1132599", "1118370", "1225448"), ids(db().getAllCities()));
		assertEquals(ids(db().getAllCities()), listedIds());
		fix("Hanoi", 21.028, 105.854);
		waitFor(() -> PreferenceUtils.getPrefs(app()).getBoolean(PreferenceUtils.IS_INIT_KEY, false));
		// The located city takes the default city's place at the end, and the other two keep their
		// order.
		assertEquals(Arrays.asList("1132599", "1118370", "1236594"), ids(db().getAllCities()));
		assertEquals(ids(db().getAllCities()), listedIds());
		controller.start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// When the activity comes back, its pages must follow the list as it is now, not as it was
		// at pause.
		assertEquals(listedIds(), pageCities(a));
	}

	/** Once the app is closed, the widget's default city is still saved and listed. */
	@Test
	public void widgetAfterAppClosedListsDefaultCity() throws Exception {
		addCity("615702", "Paris");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> controller.get().mPagerAdapter.getCount() == 1);
		controller.get().onBackPressed();
		controller.get().onBackPressed();
		// Back is pressed twice and the activity is destroyed, so no MainActivity is alive when
		// the widget is placed.
		controller.pause().stop().destroy();
		placeWidgetOnFreshInstall();
		// Idling runs what the fresh-install update posted to the main looper before the lists are
		// compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("615702", "1225448"), ids(db().getAllCities()));
		assertEquals(ids(db().getAllCities()), listedIds());
	}

	/** The auto-refresh alarm that an enabled widget sets repeats daily. */
	@Test
	public void enabledWidgetRefreshesDaily() throws Exception {
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app(), WeatherWidget4x4.class));
		shadowOf(Looper.getMainLooper()).idle();
		AlarmManager alarms = (AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE);
		List<Long> refresh = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			// Only alarms whose pending intent carries ACTION_AUTO_REFRESH are kept, so other
			// alarms the widget may set do not affect the check.
			if (WeatherWidget4x4.ACTION_AUTO_REFRESH.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				refresh.add(a.interval);
			}
		}
		// Exactly one refresh alarm is expected, repeating every AlarmManager.INTERVAL_DAY.
		assertEquals(Arrays.asList(AlarmManager.INTERVAL_DAY), refresh);
	}

	/** In landscape the widget still draws its weather and trend. */
	@Test
	public void landscapeRedraw() throws Exception {
		// The qualifier is applied before the widget is created, so its layout is inflated for
		// landscape.
		RuntimeEnvironment.setQualifiers("+land");
		addCity("2161853", "Shenzhen");
		assertEquals("14°~20°", text(addWidget(), R.id.tv_wt_weather_tmp));
	}

	@Test
	public void calendarButtonAndBroadcastOpenTheCalendar() throws Exception {
		addCity("2161853", "Shenzhen");
		View v = addWidget();
		v.findViewById(R.id.wt_calendar).performClick();
		Intent cal = nextStartedActivity();
		// The widget's calendar button must start an activity in the calendar category.
		assertTrue(cal.hasCategory(Intent.CATEGORY_APP_CALENDAR));
		app().sendBroadcast(new Intent(WeatherWidget4x4.ACTION_CALENDAR).setClass(app(), WeatherWidget4x4.class));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start;
		// Drains started services until the one carrying ACTION_CALENDAR, discarding any that were
		// queued before it.
		do {
			start = shadowOf(app()).getNextStartedService();
		} while (start != null && !WeatherWidget4x4.ACTION_CALENDAR.equals(start.getAction()));
		// Running the service with that start gives the second path to the calendar, checked to
		// reach the same category.
		Robolectric.buildService(WeatherUpdateService.class, start).create().startCommand(0, 1);
		assertTrue(nextStartedActivity().hasCategory(Intent.CATEGORY_APP_CALENDAR));
	}

	@Test
	public void configureWithCityReturnsOk() {
		addCity("2161853", "Shenzhen");
		// Widget id 7 is passed in the same way the home screen passes it in a configure request.
		Activity a = Robolectric.buildActivity(WidgetConfigure.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// A configure activity must return RESULT_OK with the same widget id for the host to keep
		// the widget; with a city saved, it does so at once.
		assertEquals(7, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void configureWithoutCityAddsOneFirst() throws Exception {
		Activity a = Robolectric.buildActivity(WidgetConfigure.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		// The add-city screen is started for a result, and the startBy extra carries
		// WidgetConfigure as the caller.
		Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AddCityActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("WidgetConfigure", add.getStringExtra("startBy"));
	}

	/** The trend graph draws days whose date or high does not parse, in range, in the room offered. */
	@Test
	public void trendGraphKeepsBadDaysInRangeAndFillsOfferedRoom() throws Exception {
		// Needs at least four forecast days; day 2 then gets a date that does not parse and day 3
		// a high that does not parse, set through private fields by reflection.
		ArrayList<DayForecast> days = WeatherApplication.getInstance().getWeatherEngine().getWeatherProvider()
				.getWeatherInfo("2161853", "Shenzhen", true).getDayForecast();
		Field date = DayForecast.class.getDeclaredField("date");
		Field high = DayForecast.class.getDeclaredField("tempHigh");
		date.setAccessible(true);
		high.setAccessible(true);
		date.set(days.get(2), "soon");
		high.set(days.get(3), "N/A");
		TemperatureGraphView graph = new TemperatureGraphView(app());
		graph.setForecasts(days);
		// AT_MOST 400 both ways; the assertions require the view to take all 400 rather than
		// something smaller.
		int atMost = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST);
		graph.measure(atMost, atMost);
		assertEquals(400, graph.getMeasuredWidth());
		assertEquals(400, graph.getMeasuredHeight());
		graph.layout(0, 0, 400, 400);
		graph.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		Field dayTemps = TemperatureGraphView.class.getDeclaredField("dayTemps");
		dayTemps.setAccessible(true);
		// dayTemps is read after draw, and topTemp is read from the class of its elements by
		// reflection.
		List<?> temps = (List<?>) dayTemps.get(graph);
		Field top = temps.get(0).getClass().getDeclaredField("topTemp");
		top.setAccessible(true);
		// Day 3's unparseable high must end with the same topTemp as day 1, so the bad day is
		// still placed inside the graph.
		assertEquals(top.get(temps.get(1)), top.get(temps.get(3)));
	}
}
