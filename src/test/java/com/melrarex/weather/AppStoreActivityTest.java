package com.melrarex.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.StandInServer;

public class AppStoreActivityTest extends CityTestBase {

	private ListView open() throws Exception {
		ListView lv = (ListView) Robolectric.buildActivity(AppStoreActivity.class).setup().get().findViewById(R.id.appstore_list);
		// The list loads asynchronously, so the wait ends once the adapter has rows.
		waitFor(() -> lv.getAdapter().getCount() > 0);
		return lv;
	}

	@Test
	public void listsAppsAndOpensDownloadAddress() throws Exception {
		ListView lv = open();
		assertEquals(4, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("Trail Maps", ((TextView) row.findViewById(R.id.appstore_item_name)).getText().toString());
		assertEquals(lv.getContext().getString(R.string.appstore_version, "3.1"),
				((TextView) row.findViewById(R.id.appstore_item_version)).getText().toString());
		lv.performItemClick(row, 1, 1);
		// The view intent is started after background work, so it is polled and checked once it is
		// present.
		waitFor(() -> {
			Intent i = nextStartedActivity();
			if (i == null) {
				return false;
			}
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("http://apps.example:8080/judp2.0/download/com.example.trailmaps.apk", i.getDataString());
			return true;
		});
	}

	@Test
	public void marketAppOpensDetailsWithoutAsking() throws Exception {
		ComponentName market = new ComponentName("com.melrarex.appstore", "com.melrarex.appstore.Main");
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(market);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory("android.intent.category.APP_MARKET");
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(market, f);
		WeatherApplication.init();
		ListView lv = open();
		// The server is stopped after the list has loaded and the intent is read straight after
		// the click, so the market path must start its intent during the click and without any
		// request.
		StandInServer.stop();
		try {
			lv.performItemClick(null, 0, 0);
			Intent i = nextStartedActivity();
			assertEquals("market://details?id=com.example.starcalendar", i.getDataString());
			assertEquals("com.melrarex.appstore", i.getPackage());
		} finally {
			StandInServer.start();
		}
	}

	@Test
	public void serverDownShowsNoData() throws Exception {
		StandInServer.stop();
		try {
			AppStoreActivity a = Robolectric.buildActivity(AppStoreActivity.class).setup().get();
			TextView empty = (TextView) a.findViewById(R.id.appstore_empty);
			// The empty view's text changes to nodata once the failed request returns.
			waitFor(() -> a.getString(R.string.nodata).equals(empty.getText().toString()));
		} finally {
			StandInServer.start();
		}
	}
}
