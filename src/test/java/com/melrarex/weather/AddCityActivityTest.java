package com.melrarex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melrarex.weather.engine.WeatherProvider.City;
import com.melrarex.weather.util.PreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import stubs.server.StandInServer;

public class AddCityActivityTest extends CityTestBase {

	/**
	 * Five saved cities leave room for exactly one more under the six-city limit that
	 * seventhCityIsRefused runs into.
	 */
	private static final String[][] FIVE = { { "2151330", "Beijing" }, { "2151849", "Shanghai" },
			{ "2161838", "Guangzhou" }, { "28743736", "Delhi" }, { "1225448", "Bangkok" } };

	/** Opens AddCityActivity (automatic location only when locate is set) once its grid is filled. */
	static AddCityActivity open(boolean locate) throws Exception {
		// Stored before the activity is built, so the flag is already in place when the screen
		// starts.
		PreferencesUtil.putBoolean(RuntimeEnvironment.getApplication(), "IS_INIT_LOC", locate);
		final AddCityActivity a = Robolectric.buildActivity(AddCityActivity.class).setup().get();
		// The grid fills asynchronously, so the tests wait until its adapter has items before
		// tapping.
		waitFor(() -> grid(a).getAdapter().getCount() > 0);
		return a;
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.grid_city);
	}

	private static void tap(AddCityActivity a, int pos) {
		GridView g = grid(a);
		// A view taken from the adapter stands in for the clicked row; the one-second idle lets
		// the work the click posts run.
		g.performItemClick(g.getAdapter().getView(pos, null, g), pos, pos);
		idle(1000);
	}

	private static boolean marked(AddCityActivity a, int pos) {
		GridView g = grid(a);
		TextView name = (TextView) g.getAdapter().getView(pos, null, g).findViewById(R.id.griditem_city_name);
		// A city that is already saved carries a drawable on the right of its name, which is index
		// 2 of the compound drawables.
		return name.getCompoundDrawables()[2] != null;
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The finished activity's RESULT_OK city. */
	private static City result(final AddCityActivity a) throws Exception {
		// The activity hands back its city by setting the result and finishing, so the wait is for
		// finishing.
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getParcelableExtra("data");
	}

	@Test
	public void gridTapAddsCityAndUploadsIt() throws Exception {
		for (String[] c : FIVE) {
			addCity(c[0], c[1]);
		}
		AddCityActivity a = open(false);
		// Item 0 is a hot city not yet saved, and item 1 is shown as already saved.
		assertEquals("2161853", ((Map<?, ?>) grid(a).getAdapter().getItem(0)).get("cityid"));
		assertTrue(marked(a, 1));
		assertFalse(marked(a, 0));
		tap(a, 1);
		// Tapping a city that is already saved leaves the screen open.
		assertFalse(a.isFinishing());

		tap(a, 0);
		assertEquals("Shenzhen", result(a).city);
		// The six cities are the five of FIVE plus Shenzhen.
		assertEquals(6, ids(db().getAllCities()).size());
		// The added city is also sent to CityUpdateService with the upload action.
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.melrarex.weather.cityupload", upload.getAction());
		assertEquals(CityUpdateService.class.getName(), upload.getComponent().getClassName());
		assertEquals("2161853", ((City) upload.getParcelableExtra("data")).id);
	}

	@Test
	public void seventhCityIsRefused() throws Exception {
		for (String[] c : FIVE) {
			addCity(c[0], c[1]);
		}
		addCity("1118370", "Tokyo");
		AddCityActivity a = open(false);
		tap(a, 0);
		// The refusal toast appends the limit in parentheses.
		assertEquals(a.getString(R.string.over_city_count) + "(6)", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(6, ids(db().getAllCities()).size());
	}

	@Test
	public void searchByNameAddsChosenCity() throws Exception {
		AddCityActivity a = open(false);
		search(a, "Delhi");
		// The search goes to the server, and the chooser lists each match as its name followed by
		// its country in parentheses.
		waitFor(() -> chooser() != null);
		assertEquals("Delhi (India)", shadowOf(chooser()).getItems()[0].toString());
		shadowOf(chooser()).clickOnItem(0);
		assertEquals("28743736", result(a).id);
		assertEquals(Collections.singletonList("28743736"), ids(db().getAllCities()));
	}

	@Test
	public void searchWithBlankOrUnknownNameOnlyToasts() throws Exception {
		final AddCityActivity a = open(false);
		// Blank input is turned away with a toast.
		search(a, "  ");
		assertEquals(a.getString(R.string.input_null), ShadowToast.getTextOfLatestToast());
		search(a, "Atlantis");
		// An unknown name ends in this toast and no chooser is shown.
		waitFor(() -> a.getString(R.string.weather_retrieve_location_dialog_title).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(chooser());
		assertFalse(a.isFinishing());
	}

	private static void search(AddCityActivity a, String name) {
		EditText edit = (EditText) a.findViewById(R.id.city);
		edit.requestFocus();
		edit.setText(name);
		a.findViewById(R.id.searchButton).performClick();
	}

	private static AlertDialog chooser() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The search spinner is also an AlertDialog, so it is filtered out; null means that no
		// list of choices is showing.
		return d == null || d instanceof ProgressDialog ? null : d;
	}

	@Test
	public void locationFixAddsNearestCityAsLocal() throws Exception {
		AddCityActivity a = open(true);
		// The geocoder reports the locality Futian near Shenzhen's coordinates, and the activity
		// saves city 2161853 flagged as local.
		fix("Futian", 22.55, 114.06);
		City city = result(a);
		assertEquals("2161853", city.id);
		assertTrue(city.isLocal);
		assertEquals(Collections.singletonList("2161853"), ids(db().getAllCities()));
	}

	@Test
	public void locationFailuresToast() throws Exception {
		String failed = RuntimeEnvironment.getApplication().getString(R.string.location_failed);
		open(true);
		// With no fix at all, eleven seconds of looper time are enough for the location attempt to
		// give up with a toast.
		idle(11000);
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		final AddCityActivity b = open(true);
		// With the server down, a fix still arrives but the city cannot be resolved; finally
		// restarts the server because AppTest starts it only once per class.
		StandInServer.stop();
		try {
			fix("Shenzhen", 22.55, 114.06);
			waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StandInServer.start();
		}
		assertFalse(b.isFinishing());
		assertTrue(ids(db().getAllCities()).isEmpty());
	}
}
