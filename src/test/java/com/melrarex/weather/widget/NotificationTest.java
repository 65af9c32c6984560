/*
 * Checks the bad-weather notification from WeatherUpdateService. With a city cached, the test
 * shifts the default time zone so the local clock reads just after 07:00, lets the service's
 * counter run, then reads what was posted. The checkbox_preference switch decides whether a
 * notification appears at all. Before each test the static notificationManager is cleared, and
 * after each the default zone is restored.
 */
package com.melrarex.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;

import com.melrarex.weather.CityTestBase;
import com.melrarex.weather.R;
import com.melrarex.weather.WeatherApplication;
import com.melrarex.weather.util.PreferencesUtil;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationTest extends CityTestBase {
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void freshNotificationManager() throws Exception {
		Field f = WeatherApplication.class.getDeclaredField("notificationManager");
		f.setAccessible(true);
		// Nulling the static field makes a fresh manager get used, so notifications from an
		// earlier test are not counted.
		f.set(null, null);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Bangkok (a thunderstorm today) cached by the service, then its minute check runs at 07:00. */
	private List<Notification> checkAtSeven(boolean switchOn) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		addCity("1225448", "Bangkok");
		PreferencesUtil.putBoolean(app, "checkbox_preference", switchOn);
		WeatherUpdateService s = Robolectric.buildService(WeatherUpdateService.class).create().startCommand(0, 1).get();
		// The weather check needs Bangkok in the engine cache, so the test waits for the service
		// to fill it.
		waitFor(() -> WeatherApplication.getInstance().getWeatherEngine().getCache("1225448") != null);
		// msOfDay is the milliseconds into the day in UTC; offset is the zone shift that makes
		// local time 07:00:05. At 03:00 UTC: (25205000 - 10800000 + 86400000) % 86400000 =
		// 14405000, about +4 h.
		long msOfDay = new Date().getTime() % 86400000L;
		long offset = (7 * 3600000L + 5000L - msOfDay + 86400000L) % 86400000L;
		// Offsets above 12 h are turned into the equal negative shift, keeping the zone within
		// plus or minus 12 hours.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "Test"));
		// Setting mCount to 1 and waiting until it reaches 60 lets the service run its check under
		// the shifted zone.
		s.mCount = 1;
		waitFor(() -> s.mCount == 60);
		return shadowOf(WeatherApplication.getNotificationManager()).getAllNotifications();
	}

	@Test
	public void badWeatherAtSevenPostsNotification() throws Exception {
		List<Notification> posted = checkAtSeven(true);
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.weather_warnings_msg), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The big title must name the city between commas.
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString().contains(",Bangkok,"));
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void switchOffPostsNone() throws Exception {
		assertEquals(0, checkAtSeven(false).size());
	}
}
