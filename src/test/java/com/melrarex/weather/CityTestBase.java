package com.melrarex.weather;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.melrarex.weather.db.DBHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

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
}
