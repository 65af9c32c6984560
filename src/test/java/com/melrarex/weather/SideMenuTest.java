/*
 * Exercises the side drawer of MainActivity with two saved cities, Shenzhen then Delhi, in the
 * order openMenu adds them. The tests check that rows follow the saved order and that a row tap
 * moves the ViewPager. They also check that a drag reorders rows, pages and the database together,
 * and that deleting the last city closes the activity and opens AddCityActivity. A city returned
 * from AddCityActivity must become a new page. Row text and page state are read through the
 * WeatherPagesTest helpers and pageCities.
 */
package com.melrarex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.melrarex.weather.db.DBHelper;
import com.melrarex.weather.engine.WeatherProvider.City;
import com.melrarex.weather.fragment.NavigationDrawerFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;


public class SideMenuTest extends AppTest {
	private MainActivity a;
	private ListView list;

	@Before
	public void openMenu() throws Exception {
		addCity("2161853", "Shenzhen");
		addCity("28743736", "Delhi");
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting for the first page to show a temperature makes sure the activity has loaded
		// before the drawer opens.
		WeatherPagesTest.page(a, 0);
		a.findViewById(R.id.sidebarButton).performClick();
		list = (ListView) a.findViewById(android.R.id.list);
		// The drawer counts as open once its layout is shown and the list has one row per city.
		waitFor(() -> a.findViewById(R.id.dl).isShown() && list.getChildCount() == 2);
	}

	private String rowName(int i) {
		return WeatherPagesTest.text(list.getChildAt(i), R.id.item_city_name);
	}

	private int page() {
		return ((ViewPager) a.findViewById(R.id.main_pager)).getCurrentItem();
	}

	@Test
	public void listsCitiesTapMovesPagerAndEntriesOpenScreens() throws Exception {
		assertEquals("Shenzhen", rowName(0));
		assertEquals("Delhi", rowName(1));
		// Tapping the second row must move the pager to index 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor(() -> page() == 1);
		// The settings and app-store entries each start their own activity; nextStartedActivity
		// consumes the two intents in order.
		a.findViewById(R.id.forecast_set).performClick();
		assertEquals(SettingActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.forecast_app).performClick();
		assertEquals(AppStoreActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	/** After a drag the pages follow the new order, so a tap shows the tapped city. */
	@Test
	public void dragReordersCitiesAndPages() throws Exception {
		// Moves the row at position 1 to position 0 through the fragment's static instance,
		// without a touch gesture.
		NavigationDrawerFragment.navigationDrawerFragment.drop(1, 0);
		waitFor(() -> "Delhi".equals(rowName(0)) && "28743736".equals(pageCities(a).get(0)));
		assertEquals("[28743736, 2161853]", pageCities(a).toString());
		// The first row of getAllCities, read from column 0, must now hold the moved id, so the
		// new order is persisted.
		Cursor c = DBHelper.getInstance(a).getAllCities();
		c.moveToFirst();
		assertEquals("28743736", c.getString(0));
		c.close();
		// After the reorder row 1 is Shenzhen, and page 1 must also show Shenzhen, so rows and
		// pages stay aligned.
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitFor(() -> page() == 1);
		assertEquals("Shenzhen", a.mPagerAdapter.getItem(1).forecast.getCity());
	}

	@Test
	public void deleteRemovesCityAndLastOneOpensAddCity() throws Exception {
		// Deleting one of two cities leaves one page and one row, and the activity stays open.
		list.getChildAt(0).findViewById(R.id.item_delete_button).performClick();
		waitFor(() -> a.mPagerAdapter.getCount() == 1 && list.getChildCount() == 1);
		assertEquals("Delhi", rowName(0));
		assertEquals("[28743736]", pageCities(a).toString());
		assertTrue(!a.isFinishing());
		// Deleting the last city finishes MainActivity, starts AddCityActivity tagged "Welcome"
		// and leaves the database empty.
		list.getChildAt(0).findViewById(R.id.item_delete_button).performClick();
		waitFor(() -> a.isFinishing());
		Intent next = nextStartedActivity();
		assertEquals(AddCityActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Welcome", next.getStringExtra("startBy"));
		assertEquals(0, DBHelper.getInstance(a).getAllCities().getCount());
	}

	/** The add-city entry asks AddCityActivity for a city, and the pager moves to it. */
	@Test
	public void addCityEntryReturnsCityToPager() throws Exception {
		a.findViewById(R.id.add_city_entry).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(AddCityActivity.class.getName(), started.intent.getComponent().getClassName());
		// The add-city entry must use startActivityForResult with MainActivity.RETURN_ADD_CITY as
		// the request code.
		assertEquals(MainActivity.RETURN_ADD_CITY, started.requestCode);
		City bangkok = new City();
		bangkok.id = "1225448";
		bangkok.city = "Bangkok";
		bangkok.countryId = "TH";
		bangkok.country = "Thailand";
		// AddCityActivity never runs in this test, so the city is saved here directly.
		DBHelper.getInstance(a).insertCity(bangkok);
		// AddCityActivity saves the city and then finishes, so the save is handled before the result.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("data", bangkok));
		// The new city lands at index 2, after the two added in openMenu, and the pager moves
		// there.
		waitFor(() -> page() == 2);
		assertEquals("1225448", pageCities(a).get(2));
	}
}
