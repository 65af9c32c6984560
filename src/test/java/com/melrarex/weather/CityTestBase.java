package com.melrarex.weather;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.location.LocationManagerProxy;
import com.melrarex.weather.db.DBHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Helpers over the city tables and the started services. */
public abstract class CityTestBase extends AppTest {

	protected static DBHelper db() {
		return DBHelper.getInstance(RuntimeEnvironment.getApplication());
	}

	/** First column of each row, closing the cursor. */
	protected static List<String> ids(Cursor c) {
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	/** Actions of the services started since the last call, each as "Class:action". */
	protected static List<String> startedServices() {
		List<String> list = new ArrayList<String>();
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			list.add(i.getComponent().getShortClassName() + ":" + i.getAction());
		}
		return list;
	}

	/** The device reports a network fix whose geocoded locality is the given name. */
	protected static void fix(String locality, double lat, double lng) {
		Context app = RuntimeEnvironment.getApplication();
		Address address = new Address(Locale.ENGLISH);
		address.setLocality(locality);
		shadowOf(LocationManagerProxy.getGeocoder(app)).setFromLocation(Collections.singletonList(address));
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}
}
