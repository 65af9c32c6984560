/*
 * Recommended apps (opened from the side menu): lists the apps the server recommends for this
 * country with logo, name, version and recommendation. A tap opens the app in the app market when
 * it is installed, else asks the server for the app's download address and opens that.
 */
package com.melrarex.weather;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrarex.weather.adapter.App;
import com.melrarex.weather.http.ApiSet;
import com.melrarex.weather.http.MAjaxCallBack;
import com.melrarex.weather.util.T;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Wires the list to AppAdapter, which reads the activity's apps field on every call, so loadApps
 * only has to replace that list and notify the adapter. A tap is sent one of two ways. When the
 * market app is available, onItemClick builds a market intent. Otherwise it makes a second request
 * for the app's address. Both paths end in open, which turns a missing handler into the nodata
 * toast. The country is read once per activity and sent with both requests.
 */
public class AppStoreActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * The market intent is pinned to this package, so only that app may handle it; if it can't,
	 * open shows the nodata toast.
	 */
	private static final String MARKET_PACKAGE = "com.melrarex.appstore";

	private TextView emptyText;
	/**
	 * Starts empty, so the list shows its empty view until the answer arrives; loadApps replaces
	 * the list rather than filling it.
	 */
	private List<App> apps = new ArrayList<App>();
	private AppAdapter adapter = new AppAdapter();
	private String country = Locale.getDefault().getCountry();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBackKey(true);
		setTitle2(getResources().getString(R.string.appstore_title));
		setActivityContentView(R.layout.activity_app_store);
		ListView listView = (ListView) findViewById(R.id.appstore_list);
		emptyText = (TextView) findViewById(R.id.appstore_empty);
		// The empty view stands in for the list while apps is empty; its text becomes nodata only
		// after a failed or empty answer.
		listView.setEmptyView(emptyText);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loadApps();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The arrow that showBackKey(true) enabled arrives here as android.R.id.home.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadApps() {
		ApiSet.request(country, new MAjaxCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					// The answer must look like {"values":{"result":[...]}}; a missing key or bad
					// JSON lands in the catch and leaves the previous, empty list.
					String result = new JSONObject(t).getJSONObject("values").getJSONArray("result").toString();
					// The TypeToken keeps the element type, so Gson builds App objects and not
					// plain maps.
					apps = new Gson().fromJson(result, new TypeToken<List<App>>() {
					}.getType());
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Checked after the try, so a parse failure also shows nodata.
				if (apps.isEmpty()) {
					emptyText.setText(R.string.nodata);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				emptyText.setText(R.string.nodata);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Item ids equal positions, so the position indexes apps directly.
		App app = apps.get(position);
		if (WeatherApplication.getInstance().isLavaAppMarketAvailable()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getAppPackageName()));
			intent.setPackage(MARKET_PACKAGE);
			open(intent);
			return;
		}
		ApiSet.requestAppUrl(country, app.getAppNumber(), new MAjaxCallBack() {
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				String url = null;
				try {
					// getString throws when AppUrl is missing, leaving url null; a null or blank
					// url gives the toast instead of an intent.
					url = new JSONObject(t).getJSONObject("values").getString("AppUrl");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (url == null || url.trim().length() == 0) {
					// activity is the BaseActivity field set in onCreate, since this points at the
					// callback here.
					T.showShort(activity, R.string.nodata);
				} else {
					open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				T.showShort(activity, R.string.nodata);
			}
		});
	}

	private void open(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			T.showShort(this, R.string.nodata);
		}
	}

	private class AppAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, and every field is rewritten below, so no values from its
			// earlier app remain.
			if (convertView == null) {
				convertView = LayoutInflater.from(AppStoreActivity.this).inflate(R.layout.item_app_store, parent, false);
			}
			App app = apps.get(position);
			((TextView) convertView.findViewById(R.id.appstore_item_name)).setText(app.getAppName());
			((TextView) convertView.findViewById(R.id.appstore_item_version)).setText(
					getString(R.string.appstore_version, app.getAppVersion()));
			((TextView) convertView.findViewById(R.id.appstore_item_desc)).setText(app.getRecommendDescription());
			ImageLoader.getInstance().displayImage(app.getAppLogoPath(),
					(ImageView) convertView.findViewById(R.id.appstore_item_logo));
			return convertView;
		}
	}
}
