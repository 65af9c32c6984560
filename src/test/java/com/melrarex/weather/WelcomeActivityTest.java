/*
 * Checks where WelcomeActivity routes: to AddCityActivity tagged "Welcome" with no cities, and to
 * MainActivity with one. It starts CityUpdateService only when the last update is over a day old,
 * and it does not route before onResume. Each launch builds a new activity and waits for the next
 * started activity.
 */
package com.melrarex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

public class WelcomeActivityTest extends CityTestBase {

	/**
	 * The entry startedServices must contain when the launch starts CityUpdateService with its
	 * cityupdate action.
	 */
	private static final String CITY_UPDATE = ".CityUpdateService:com.melrarex.weather.cityupdate";

	/** Launches WelcomeActivity and returns the activity it routes to. */
	private static Intent launch() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		final Intent[] next = new Intent[1];
		// The one-slot array lets the lambda keep the intent it took from the queue.
		waitFor(() -> (next[0] = nextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void noCityOpensAddCityAndStartsCityUpdateOncePerDay() throws Exception {
		Intent next = launch();
		assertEquals(AddCityActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Welcome", next.getStringExtra("startBy"));
		assertTrue(startedServices().contains(CITY_UPDATE));

		// A second launch right away starts no CITY_UPDATE, because less than a day has passed.
		launch();
		assertFalse(startedServices().contains(CITY_UPDATE));

		// Setting the last update 25 hours back makes it more than a day old, so the next launch
		// starts the service again.
		WeatherApplication.getInstance().updateLastUpdateTime(System.currentTimeMillis() - 25 * 3600000L);
		launch();
		assertTrue(startedServices().contains(CITY_UPDATE));
	}

	@Test
	public void withCityOpensMain() throws Exception {
		addCity("2161853", "Shenzhen");
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}

	/** Before onResume the launch waits without holding the main thread. */
	@Test
	public void launchWaitsForResume() throws Exception {
		// The activity is created and started but not resumed.
		ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).create().start();
		// A main thread that sleeps until onResume would never get there; after 5 s this lets it go on.
		Thread release = new Thread(() -> {
			try {
				Thread.sleep(5000);
				Field f = WelcomeActivity.class.getDeclaredField("mDelayedgo");
				f.setAccessible(true);
				f.setBoolean(c.get(), false);
			} catch (Exception e) {
			}
		});
		release.start();
		// Two seconds of looper time pass well before release fires; interrupting release then
		// ends its sleep, so the field is never written and no activity may have started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		release.interrupt();
		assertNull(nextStartedActivity());
		// Once resumed, the launch goes on to AddCityActivity.
		c.resume();
		waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
		assertEquals(AddCityActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}
}
