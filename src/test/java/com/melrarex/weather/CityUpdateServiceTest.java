package com.melrarex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.melrarex.weather.engine.HttpRetriever;
import com.melrarex.weather.engine.WeatherProvider.City;
import com.melrarex.weather.http.MAjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

public class CityUpdateServiceTest extends CityTestBase {

	private static void run(Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), CityUpdateService.class);
		// Only onStartCommand is called here, and the service's work finishes later, which is why
		// the test polls with waitFor.
		Robolectric.buildService(CityUpdateService.class, intent).create().startCommand(0, 1);
	}

	/** The server's hot-city priority of the city, 0 when it is not in the list. */
	private static int serverPriority(String id) throws Exception {
		JSONArray hot = new JSONObject(HttpRetriever.retrieve(MAjaxParams.weatherUrl + "hotcity.do")).getJSONArray("result");
		for (int i = 0; i < hot.length(); i++) {
			if (id.equals(hot.getJSONObject(i).getString("id"))) {
				return hot.getJSONObject(i).getInt("priority");
			}
		}
		return 0;
	}

	private static boolean gridHas(GridView g, String id) {
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			if (id.equals(((Map<?, ?>) g.getAdapter().getItem(i)).get("cityid"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void uploadedCityBecomesHotAndGridReloads() throws Exception {
		final String cairo = "1521894";
		City city = new City();
		city.id = cairo;
		city.city = "Cairo";
		city.countryId = "EG";
		city.country = "Egypt";
		// Cairo starts outside the hot list and enters it with priority 1 after a single upload.
		assertEquals(0, serverPriority(cairo));
		run(new Intent("com.melrarex.weather.cityupload").putExtra("data", city));
		waitFor(() -> serverPriority(cairo) == 1);

		final GridView grid = AddCityActivityTest.grid(AddCityActivityTest.open(false));
		// The grid holds 24 hot cities before the update and 25 after it, the extra one being
		// Cairo.
		assertEquals(24, grid.getAdapter().getCount());
		run(new Intent("com.melrarex.weather.cityupdate"));
		// The open grid reloads by itself once the update stores the new list.
		waitFor(() -> gridHas(grid, cairo));
		assertEquals(25, grid.getAdapter().getCount());
		assertTrue(ids(db().getAllHotCitys()).contains(cairo));
	}
}
