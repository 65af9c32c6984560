/*
 * Exercises DBHelper's hot-city table, which is seeded from assets and sorted by priority. It also
 * covers the saved-city table, with explicit ordering, deletion and change events.
 */
package com.melrarex.weather;

import static org.junit.Assert.assertEquals;

import com.melrarex.weather.db.DBHelper;
import com.melrarex.weather.engine.WeatherProvider.City;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBHelperTest extends CityTestBase {

	private static City city(String id) {
		City c = new City();
		c.id = id;
		c.city = "City " + id;
		return c;
	}

	@Test
	public void freshDatabaseHoldsAssetHotCitiesByPriority() {
		DBHelper db = db();
		List<String> hot = ids(db.getAllHotCitys());
		assertEquals(24, hot.size());
		assertEquals("2161853", hot.get(0));
		assertEquals("455827", hot.get(23));

		// Re-inserting 455827 returns 1 yet the count ends at 25 rather than 26, so it updates the
		// existing row's priority; the higher priorities then sort first.
		assertEquals(1, db.insertHotCity("455827", "Sao Paulo", "BR", "Brazil", 30));
		assertEquals(1, db.insertHotCity("1521894", "Cairo", "EG", "Egypt", 29));
		hot = ids(db.getAllHotCitys());
		assertEquals(25, hot.size());
		assertEquals(Arrays.asList("455827", "1521894", "2161853"), hot.subList(0, 3));
	}

	@Test
	public void cityOrderAndChangeListener() {
		DBHelper db = db();
		final List<String> events = new ArrayList<String>();
		db.setOnChangeListener(new DBHelper.OnChangeListener() {
			public void onAddCity(City city) {
				events.add("+" + city.id);
			}

			public void onRemoveCity(String cityId) {
				events.add("-" + cityId);
			}
		});
		for (String id : new String[] { "a", "b", "c" }) {
			db.insertCity(city(id));
		}
		assertEquals(Arrays.asList("a", "b", "c"), ids(db.getAllCities()));
		// The order follows position in the list, and a city inserted afterwards goes after all
		// the reordered ones.
		db.changeCityPriority(new ArrayList<City>(Arrays.asList(city("c"), city("a"), city("b"))));
		db.insertCity(city("d"));
		assertEquals(Arrays.asList("c", "a", "b", "d"), ids(db.getAllCities()));

		assertEquals(1, db.deleteCity("a"));
		// Deleting an unknown id returns 0 and fires no event, as the final event list shows.
		assertEquals(0, db.deleteCity("x"));
		assertEquals(Arrays.asList("c", "b", "d"), ids(db.getAllCities()));
		assertEquals(Arrays.asList("+a", "+b", "+c", "+d", "-a"), events);
	}

	/** A delete may be the first call on the helper. */
	@Test
	public void deleteAsFirstCall() {
		// AppTest clears the singleton before each test, so this call has to create the helper and
		// its database.
		assertEquals(0, db().deleteCity("a"));
	}
}
