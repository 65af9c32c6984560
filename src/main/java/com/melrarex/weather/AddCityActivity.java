/*
 * Lets the user add a city in one of three ways: picking from a grid of hot cities loaded from the
 * database, typing a name that the weather provider resolves, or a one-time automatic lookup
 * through the AMap location service. Every path ends in doFinish, which stores a new city, returns
 * it to the caller and asks CityUpdateService to upload it. The ids of cities already added are
 * kept in selectedCitys, which marks grid items and caps the total at six. A broadcast reloads the
 * grid when the hot city list changes, and location updates stop in onPause.
 */
package com.melrarex.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.melrarex.weather.config.PreferenceUtils;
import com.melrarex.weather.db.DBHelper;
import com.melrarex.weather.engine.WeatherEngine;
import com.melrarex.weather.engine.WeatherProvider.City;
import com.melrarex.weather.fragment.SystemUtils;
import com.melrarex.weather.util.PreferencesUtil;
import com.melrarex.weather.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AddCityActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AMapLocationListener {

	/**
	 * Progress dialog shown by doFinish during its 300 ms delay before the activity finishes.
	 */
	Dialog dialog;

	private static final String TAG = "AddCityActivity";

	private static final int MSG_UPDATE_CITY_LIST = 0;

	private GridView mDataGridView;
	private CityAdapter mCityAdapter;
	private ImageButton searchButton;

	private WeatherEngine mWeatherEngine;

	private ArrayList<Map<String, String>> mCitys;

	private DBHelper mDbHelper;

	private Toast mToast;

	/**
	 * Ids of cities the user already has, each mapped to itself. It is used as a set, both for the
	 * grid's selected marks and for the six-city limit.
	 */
	private final Map<String, String> selectedCitys = new ConcurrentHashMap<String, String>();

	private EditText editCity;

	private InputMethodManager mInputManager;

	/**
	 * Extra naming who opened this screen; the values "Welcome" and "WidgetConfigure" change what
	 * doFinish does with the chosen city.
	 */
	private String mStartBy;

	private WeatherApplication mApplication;

	/**
	 * 高德定位
	 */
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Read from the "is_init" preference and set once a location fix first succeeds. While it is
	 * false, the 10-second check in onResume reports failure.
	 */
	private boolean mIsInit;
	private Dialog locationDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mStartBy = getIntent().getStringExtra("startBy");

		showBackKey(true);

		setTitle2(getResources().getString(R.string.add_city));

		setActivityContentView(R.layout.addcity);

		mIsInit = PreferenceUtils.getPrefs(this).getBoolean(PreferenceUtils.IS_INIT_KEY, false);

		mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);

		searchButton = (ImageButton) findViewById(R.id.searchButton);
		editCity = (EditText) findViewById(R.id.city);
		mDataGridView = (GridView) findViewById(R.id.grid_city);

		searchButton.setOnClickListener(this);

		mCityAdapter = new CityAdapter(this);

		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mApplication = (WeatherApplication) getApplication();
		mWeatherEngine = mApplication.getWeatherEngine();
		mDbHelper = DBHelper.getInstance(this);
		loadCityList();
	}

	/**
	 * The database read and the lookup of existing cities run on a worker thread, and the result
	 * reaches the adapter only through mHandler, so the grid is updated on the main thread.
	 * Clearing selectedCitys first lets a reload after a broadcast drop cities that were removed.
	 */
	private void loadCityList() {
		mDataGridView.setAdapter(mCityAdapter);
		mDataGridView.setOnItemClickListener(this);
		selectedCitys.clear();

		new Thread() {
			public void run() {
				Cursor cursor = mDbHelper.getAllHotCitys();
				mCitys = new ArrayList<Map<String, String>>();

				HashMap<String, String> map;
				int rowCount = cursor.getCount();
				while (cursor.moveToNext()) {
					map = new HashMap<String, String>(rowCount);
					// Columns are read by position as id, city name, country id and country name,
					// matching the keys that the adapter and onItemClick use.
					map.put("cityid", cursor.getString(0));
					map.put("cityName", cursor.getString(1));
					map.put("countryId", cursor.getString(2));
					map.put("countryName", cursor.getString(3));
					mCitys.add(map);
				}
				cursor.close();

				// Marks every city the application already holds, so the grid shows it as selected
				// and onItemClick skips it.
				for (City city : WeatherApplication.getInstance().getAllCitys()) {
					selectedCitys.put(city.id, city.id);
				}

				mHandler.sendEmptyMessage(MSG_UPDATE_CITY_LIST);
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(changeReceiver, changeFilter);
		// Location is tried only when a network is available and only once, because IS_INIT_LOC is
		// set to false as soon as it starts. Later visits still post the timeout check.
		if (Utils.isConnectivityAvailable(AddCityActivity.this)) {
			// 加载定位
			boolean initloc = PreferencesUtil.getBoolean(this, "IS_INIT_LOC",
					true);
			if (initloc) {
				initLocation();
				PreferencesUtil.putBoolean(this, "IS_INIT_LOC", false);
			}

			// After 10 seconds, if no fix has ever succeeded, updates stop, the location dialog
			// closes and a failure toast shows. The null check on the proxy keeps this silent when
			// location was never started in this instance or its failure was already shown.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!mIsInit) {
						Log.i(TAG, "定位失败");
						if (mLocationManagerProxy != null) {
							mLocationManagerProxy
									.removeUpdates(AddCityActivity.this);
							mLocationManagerProxy
									.destroy();
							mLocationManagerProxy = null;
							if (locationDialog != null
									&& locationDialog.isShowing()) {
								locationDialog.dismiss();
							}
							mToast.setText(R.string.location_failed);
							mToast.show();
						}
					}
				}
			}, 10000);
		}
	}

	/**
	 * Broadcast that triggers loadCityList again. It is registered in onResume and unregistered in
	 * onPause, so it only reloads while the screen is in front.
	 */
	IntentFilter changeFilter = new IntentFilter("com.melrarex.weather.notifyHotChanged");
	
	private  BroadcastReceiver changeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			loadCityList();
		}
	};

	private void initLocation() {
		Log.i(TAG, "启动定位");
		// The dialog is shown before the request, so the user sees progress until a fix, the
		// onResume timeout or LocationTask closes it.
		showLocationDialog();
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);

		mLocationManagerProxy.requestLocationData("lbs", -1, 500, this);
		mLocationManagerProxy.setGpsEnable(true);
	}

	/**
	 * 显示定位对话框
	 */
	private void showLocationDialog() {
		View layout = View.inflate(this, R.layout.auto_location, null);
		locationDialog = new Dialog(this, R.style.myDialogTheme);

		locationDialog.setContentView(layout);
		// Width is 210 scaled by Utils.getDensity(); for example, a value of 2 gives 420 px.
		locationDialog.getWindow().getAttributes().width = (int) (210 * Utils
				.getDensity());
		// 定位icon
		ImageView locatingIcon = (ImageView) layout
				.findViewById(R.id.locating_icon);
		locatingIcon.bringToFront();
		locationDialog.setCanceledOnTouchOutside(false);
		locationDialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(changeReceiver);
		// The proxy is only set once initLocation has run, so it is null on visits where location
		// was not started.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.searchButton:
			// Input is lower-cased before the provider lookup; blank input only shows a toast.
			String city = editCity.getText().toString().toLowerCase();
			if (Utils.isBlank(city)) {
				mToast.setText(R.string.input_null);
				mToast.show();
				return;
			}
			// exitAppWhenFail is false here, so a failed search leaves the screen open.
			new WeatherLocationTask(AddCityActivity.this, city, false)
					.execute();
			if (mInputManager.isActive()) {
				// 隐藏键盘
				mInputManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		}

	}

	/**
	 * Runs on the main thread and hands the adapter the list that loadCityList's worker thread
	 * built.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_CITY_LIST:
				mCityAdapter.setList(mCitys);
				break;
			}
		}
	};

	/**
	 * Stores and returns the chosen city after a 300 ms delay behind a progress dialog. If the
	 * application already holds the city, the screen just closes without setting a result.
	 * Otherwise the city is inserted into the database, returned in the "data" extra with
	 * RESULT_OK, and sent to CityUpdateService with the cityupload action.
	 */
	private void doFinish(final City city) {

		dialog = SystemUtils.getCustomDialog(AddCityActivity.this,
				R.style.load_dialog, R.layout.custom_progress_dialog);
		TextView tipTextView = (TextView) dialog.findViewById(R.id.dialogText);
		tipTextView.setText(R.string.please_wait);
		dialog.show();

		if (mInputManager.isActive()) {
			// 隐藏键盘
			mInputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				dialog.dismiss();
				if (!mApplication.isExistCity(city.id)) {
					mDbHelper.insertCity(city);
					Intent intent = new Intent();
					intent.putExtra("data", city);

					// When the screen was opened from the welcome flow, the city is also added to
					// the application, and MainActivity is started with the same intent.
					if (mStartBy != null && mStartBy.equals("Welcome")) {
						mApplication.addCity(city);
						intent.setClass(AddCityActivity.this,
								MainActivity.class);
						startActivity(intent);
					}

					// Both branches return RESULT_OK; the widget flow also adds the city to the
					// application.
					if (mStartBy != null
							&& mStartBy.equals("WidgetConfigure")) {
						mApplication.addCity(city);
						setResult(Activity.RESULT_OK, intent);
					} else {
						setResult(Activity.RESULT_OK, intent);
					}

					Intent sendIntent = new Intent();
					sendIntent.setAction("com.melrarex.weather.cityupload");
					sendIntent.setClass(AddCityActivity.this,
							CityUpdateService.class);
					sendIntent.putExtra("data", city);
					startService(sendIntent);
					finish();
				} else {
					finish();
				}
			}
		}, 300);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// Cities that are already selected are ignored. A new one is refused when six or more
		// cities exist: with 6 in selectedCitys, size > 5 is true and a toast shows the limit (6).
		// With 5, the city is built from the grid row and passed to doFinish.
		Map<String, String> item = mCityAdapter.getItem(position);
		if (selectedCitys.get(item.get("cityid")) == null) {
			if (selectedCitys.size() > 5) {
				WeatherApplication.makeToast(getResources().getString(
						R.string.over_city_count)
						+ "(6)");
			} else {
				City city = new City();
				city.id = item.get("cityid");
				city.city = item.get("cityName");
				city.countryId = item.get("countryId");
				city.country = item.get("countryName");
				city.isLocal = false;
				doFinish(city);
			}
		}
	}

	/**
	 * Resolves a typed city name through the weather provider off the main thread while a spinner
	 * shows; cancelling the spinner cancels the task.
	 */
	private class WeatherLocationTask extends
			AsyncTask<Void, Void, List<City>> {

		private Context mContext;
		private String mLocation;
		private ProgressDialog mProgressDialog;
		private boolean mExitAppWhenFail;

		public WeatherLocationTask(Context context, String location,
				boolean exitAppWhenFail) {
			mLocation = location;
			mContext = context;
			mExitAppWhenFail = exitAppWhenFail;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(mContext
					.getString(R.string.weather_progress_title));

			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					WeatherLocationTask.this.cancel(true);
				}
			});

			mProgressDialog.show();
		}

		@Override
		protected List<City> doInBackground(Void... input) {
			return mWeatherEngine.getWeatherProvider().getLocations(mLocation);
		}

		@Override
		protected void onPostExecute(final List<City> results) {
			// No match shows a toast. Any number of matches, even one, goes through the chooser
			// dialog.
			if (results == null || results.isEmpty()) {
				Toast.makeText(
						mContext,
						getString(R.string.weather_retrieve_location_dialog_title),
						Toast.LENGTH_SHORT).show();
				if (mExitAppWhenFail) {
					finish();
				}
			} else if (results.size() > 0) {
				handleResultDisambiguation(results);
			}

			// The spinner is dismissed in every case, after the chooser has been shown.
			mProgressDialog.dismiss();
		}

		/**
		 * Choosing an entry hands that city to doFinish; Cancel only closes the activity when
		 * mExitAppWhenFail is set.
		 */
		private void handleResultDisambiguation(final List<City> results) {
			final CharSequence[] items = buildItemList(results);

			new AlertDialog.Builder(AddCityActivity.this)
					.setSingleChoiceItems(items, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									City city = results.get(which);
									applyLocation(city);
									dialog.dismiss();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mExitAppWhenFail) {
										AddCityActivity.this.setResult(Activity.RESULT_CANCELED);
										AddCityActivity.this.finish();
									}
								}
							}).setTitle(R.string.weather_select_location)
					.show();
		}

		/**
		 * Each label is the city name followed by the country in brackets, or by the country id
		 * when the country name is null. The state is appended only when there are several
		 * results, the state is non-empty and it differs from the city. For example, city
		 * "Springfield" with country null, countryId "US" and state "Ohio", among two results,
		 * gives "Springfield (US-Ohio)".
		 */
		private CharSequence[] buildItemList(List<City> results) {
			boolean includeCountry = true;

			String firstCountryId = results.get(0).countryId;
			Set<String> states = new HashSet<String>();
			int size = results.size();
			CharSequence[] items = new CharSequence[size];
			for (int i = 0; i < size; i++) {
				City city = results.get(i);

				StringBuilder buf = new StringBuilder();
				buf.append(city.city);

				// 是否显示国家,省份后缀
				if (includeCountry) {
					String country = (city.country == null) ? city.countryId
							: city.country;
					buf.append(" (").append(country);

					if (!TextUtils.isEmpty(city.state)
							&& !TextUtils.equals(city.state, city.city) && size > 1) {
						buf.append("-").append(city.state);
					}

					buf.append(")");
				}

				items[i] = buf.toString();
			}

			return items;
		}

		private void applyLocation(City city) {
			AddCityActivity.this.doFinish(city);
		}
	}

	/**
	 * Grid adapter over the hot city rows; getCount is 0 until setList receives the first list.
	 */
	class CityAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Map<String, String>> mItems;

		public CityAdapter(Context context) {

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public void setList(ArrayList<Map<String, String>> items) {
			mItems = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems != null ? mItems.size() : 0;
		}

		@Override
		public Map<String, String> getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A new item is inflated on every call, so no view carries over the selected mark of
			// an earlier row.
			View layout = mInflater.inflate(R.layout.griditem_city, null);

			TextView textView = (TextView) layout
					.findViewById(R.id.griditem_city_name);

			Map<String, String> data = mItems.get(position);

			textView.setText(data.get("cityName"));
			String cityId = data.get("cityid");

			textView.setTag(cityId);

			// Cities already added get the selected_city drawable to the right of their name.
			if (selectedCitys.get(cityId) != null) {
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.selected_city, 0);
			}

			return layout;
		}
	}

	/**
	 * These plain Location callbacks are required by the listener interface and do nothing; only
	 * onLocationChanged(AMapLocation) acts on a fix.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Turns the city name and coordinates from a location fix into provider cities. The first
	 * result is marked local and saved through doFinish, unless the six-city limit has been
	 * reached.
	 */
	private class LocationTask extends
			AsyncTask<Void, Void, List<City>> {

		private Context mContext;
		private String mLocation;
		private Double geoLat;
		private Double geoLng;

		public LocationTask(Context context, String location, Double geoLat,
				Double geoLng) {
			mLocation = location;
			mContext = context;
			this.geoLat = geoLat;
			this.geoLng = geoLng;
		}

		@Override
		protected List<City> doInBackground(Void... input) {
			Log.i(TAG, "启动城市编码查询:" + mLocation);
			return mWeatherEngine.getWeatherProvider().getLocations(mLocation,
					geoLat, geoLng);
		}

		@Override
		protected void onPostExecute(final List<City> results) {
			// On success the location dialog closes 100 ms later if it is still showing; when the
			// limit is hit it closes at once before the method returns. With no result, the
			// dialog closes at once and a failure toast shows.
			if (results != null && results.size() > 0) {
				if (results.size() > 0) {
					City city = results.get(0);
					Log.i(TAG, "城市编码查询成功:" + city);
					city.isLocal = true;
					if (selectedCitys.size() > 5) {
						WeatherApplication.makeToast(getResources().getString(
								R.string.over_city_count)
								+ "(6)");
						locationDialog.dismiss();
						return;
					}
					AddCityActivity.this.doFinish(city);
				}
				if (locationDialog != null && locationDialog.isShowing()) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							locationDialog.dismiss();
						}
					}, 100);
				}
			} else {
				Log.i(TAG, "城市编码查询失败:" + results);
				locationDialog.dismiss();
				mToast.setText(R.string.location_failed);
				mToast.show();
			}
		}
	}

	/**
	 * An error code of 0 counts as success. The first success sets is_init so the onResume timeout
	 * stays quiet. The coordinates are then stored in the preferences as strings along with the
	 * address, and LocationTask resolves the city. Null locations and non-zero codes are ignored.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (aLocation != null) {
			if (aLocation.getAMapException().getErrorCode() == 0) {
				// 第一次定位成功
				if (!mIsInit) {
					mIsInit = true;
					PreferenceUtils.setBoolean(this, PreferenceUtils.IS_INIT_KEY, true);
				}
				Double geoLat = aLocation.getLatitude();
				Double geoLng = aLocation.getLongitude();
				String city = aLocation.getCity();
				String address = aLocation.getAddress();
				SharedPreferences.Editor editor = PreferenceUtils.getPrefs(this).edit();
				editor.putString("latitude", geoLat + "");
				editor.putString("longitude", geoLng + "");
				editor.putString("address", address);
				editor.commit();
				Log.i(TAG, "定位成功city:" + city);
				Log.i(TAG, "定位成功address:" + address);
				Log.i(TAG, "定位成功geoLat:" + geoLat);
				Log.i(TAG, "定位成功geoLng:" + geoLng);
				Log.i(TAG, "定位成功address:" + address);
				new LocationTask(AddCityActivity.this, city, geoLat, geoLng)
						.execute();
			}
		}
	}
}
