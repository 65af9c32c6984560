package com.melrarex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends CityTestBase {

	private static final String CITY_UPDATE = ".CityUpdateService:com.melrarex.weather.cityupdate";

	/** Launches WelcomeActivity and returns the activity it routes to. */
	private static Intent launch() throws Exception {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void noCityOpensAddCityAndStartsCityUpdateOncePerDay() throws Exception {
		Intent next = launch();
		assertEquals(AddCityActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Welcome", next.getStringExtra("startBy"));
		assertTrue(startedServices().contains(CITY_UPDATE));

		launch();
		assertFalse(startedServices().contains(CITY_UPDATE));

		WeatherApplication.getInstance().updateLastUpdateTime(System.currentTimeMillis() - 25 * 3600000L);
		launch();
		assertTrue(startedServices().contains(CITY_UPDATE));
	}

	@Test
	public void withCityOpensMain() throws Exception {
		addCity("2161853", "Shenzhen");
		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}
}
