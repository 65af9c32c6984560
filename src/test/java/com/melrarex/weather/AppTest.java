package com.melrarex.weather;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.melrarex.weather.db.DBHelper;
import com.melrarex.weather.engine.WeatherProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.StandInServer;

/** Base of the app's tests: the stand-in server runs for each test class; helpers drive the looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	/** Each test starts as a fresh install: static singletons outlive a Robolectric test. */
	@Before
	public void freshInstall() throws Exception {
		Field f = DBHelper.class.getDeclaredField("me");
		f.setAccessible(true);
		DBHelper old = (DBHelper) f.get(null);
		if (old != null) {
			old.close();
		}
		f.set(null, null);
		WeatherApplication.toast = null;
	}

	/** Runs the main looper (and its clock) until the condition holds, while background work goes on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (condition.call()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in time");
	}

	/** Saves a city as the app does and reloads the app's city list. */
	protected static void addCity(String id, String name) {
		WeatherProvider.City city = new WeatherProvider.City();
		city.id = id;
		city.city = name;
		city.countryId = "CN";
		city.country = "China";
		DBHelper.getInstance(RuntimeEnvironment.getApplication()).insertCity(city);
		WeatherApplication.init();
	}

	/** The city id of each page of the main screen, in page order. */
	protected static List<String> pageCities(MainActivity a) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < a.mPagerAdapter.getCount(); i++) {
			ids.add(a.mPagerAdapter.getItem(i).getArguments().getString("cityId"));
		}
		return ids;
	}

	protected static Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
