/*
 * Keeps a home-screen weather widget supplied with data by scheduling alarms and routing
 * broadcasts to WeatherUpdateService. Until the init preference is set, it stores a default city
 * chosen from the mobile country code and, when a network is up, asks for a location fix. That
 * fix's city and coordinates are looked up on a background task, and the first match becomes the
 * saved local city and marks setup as done. A daily alarm starts refreshes. Offline refreshes set
 * a need-update flag that a later connectivity change acts on, and a second alarm cycles
 * notification text while stored messages exist.
 */
package com.melrarex.weather.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.push.PushMessage;
import com.melrarex.weather.WeatherApplication;
import com.melrarex.weather.config.PreferenceUtils;
import com.melrarex.weather.db.DBHelper;
import com.melrarex.weather.engine.WeatherEngine;
import com.melrarex.weather.engine.WeatherProvider.City;
import com.melrarex.weather.util.Utils;

import java.util.Calendar;
import java.util.List;

/**
 * Acts as both the widget broadcast receiver and the location listener, so location callbacks
 * arrive on the same instance that started the request and read the fields that onReceive set.
 */
public class WeatherWidget4x4 extends AppWidgetProvider implements
		AMapLocationListener {

	/**
	 * Sent to WeatherUpdateService to refresh notification text, both after a push message is
	 * stored and on each text-cycle alarm with the screen on.
	 */
	public static final String ACTION_UPDATE_NOTIFICATION = "com.melrarex.weather.UPDATENOTIFY";
	/**
	 * Action of the daily repeating alarm and of the service refresh it starts.
	 */
	public static final String ACTION_AUTO_REFRESH = "com.melrarex.weather.AUTOREFRESH";
	public static final String ACTION_WIDGET_CHANGED = "com.melrarex.weather.CHANGED";
	public static final String ACTION_CALENDAR = "com.melrarex.weather.widgetcalendar";
	/**
	 * Action of the text-cycle alarm; startTextShowAlarm sets it and cancelTextShowAlarm clears
	 * it.
	 */
	public static final String ACTION_CHANGETEXT = "com.melrarex.weather.CHANGETEXT";
	public static final String ACTION_PUSH_MESSAGE = "com.melrarex.weather.PUSH_MESSAGE";

	private static final String TAG = "WeatherWidget4x4";

	private static final boolean DBG = true;
	/**
	 * Set on every onReceive before dispatch, so onLocationChanged can use it later to write
	 * preferences and start the lookup task.
	 */
	private Context mContext;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		if (DBG)
			Log.i(TAG, "onUpdate");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The background runnable reads this field when it inserts the default city, so it must be
		// set before the task is queued.
		mDbHelper = DBHelper.getInstance(context);
		final Context ctx = context;
		// Read on the calling thread and captured as final, so the runnable acts on the value from
		// before the task ran.
		final boolean isInit = PreferenceUtils.getPrefs(ctx).getBoolean(
				PreferenceUtils.IS_INIT_KEY, false);
		if (DBG)
			Log.i(TAG, "onUpdate-->" + isInit);
		WeatherApplication.getInstance().executeTask(new Runnable() {

			@Override
			public void run() {
				// Runs off the main thread, so the city checks below see the application's loaded
				// state.
				WeatherApplication.init();
				if (!isInit) {
					City city = new City();
					// Only "460" and "404" get their own default city; any other returned code
					// falls through to Bangkok.
					String mcc = Utils.getMcc(ctx, "520");
					if (mcc.equals("460")) {
						city.id = "2161853";
						city.city = "深圳";
						city.country = "中国";
					} else if (mcc.equals("404")) {
						city.id = "28743736";
						city.city = "Delhi";
						city.country = "India";
					} else {
						city.id = "1225448";
						city.city = "Bangkok";
						city.country = "Thailand";
					}

					// Marks this as a placeholder that the located city replaces once LocationTask
					// succeeds.
					city.isAutoAdd = true;
					// Skips the insert when the city is already known, so repeated onUpdate calls
					// before setup finishes do not add duplicate rows.
					if (!WeatherApplication.getInstance().isExistCity(city.id)) {
						mDbHelper.insertCity(city);
						WeatherApplication.getInstance().addCity(city);
					}
					// Location is only requested with a connection; otherwise the connectivity
					// branch of onReceive starts it later while setup is still pending.
					boolean isNetAvailable = isNetAvailable(ctx);
					if (DBG)
						Log.i(TAG, "isNetAvailable-->" + isNetAvailable);
					if (isNetAvailable && !isInit) {
						initLocation(ctx);
					}
				}
				// Starts the service whether or not setup is done, so the widget is drawn even
				// with only the default city.
				ctx.startService(new Intent(ctx, WeatherUpdateService.class));
			}
		});
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		if (DBG)
			Log.d(TAG, "onDeleted");
	}

	/**
	 * Cancels before scheduling so that enabling again never leaves two daily alarms.
	 */
	@Override
	public void onEnabled(Context context) {
		if (DBG)
			Log.d(TAG, "onEnabled");
		cancelAlarm(context);
		startAlarm(context);
		startTextShowAlarm(context);
	}

	/**
	 * Stops the service and both alarms once the last widget instance is removed.
	 */
	@Override
	public void onDisabled(Context context) {
		if (DBG)
			Log.d(TAG, "onDisabled");
		Intent intent = new Intent(context, WeatherUpdateService.class);
		context.stopService(intent);
		cancelAlarm(context);
		cancelTextShowAlarm(context);
	}

	private void cancelAlarm(Context context) {
		if (DBG)
			Log.i(TAG, "cancelAlarm..");
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// The cancel only matches the alarm from startAlarm because the component, action and
		// request code 0 are identical.
		Intent intent = new Intent(context, WeatherWidget4x4.class);
		intent.setAction(WeatherWidget4x4.ACTION_AUTO_REFRESH);
		final PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		alarmManager.cancel(pIntent);
	}

	private void startAlarm(Context context) {
		if (DBG)
			Log.i(TAG, "startAlarm..");
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The alarm uses elapsed time, so the offset below is added to the current uptime rather
		// than to a wall-clock time.
		long timeInMillis = SystemClock.elapsedRealtime();

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Intent intent = new Intent(context, WeatherWidget4x4.class);
		intent.setAction(WeatherWidget4x4.ACTION_AUTO_REFRESH);
		final PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);

		// Whole hours up to midnight are added but the current minutes are kept, so at 15:40 hour
		// is 15, 9 hours are added and the first refresh comes at about 00:40; it then repeats
		// every day.
		timeInMillis += (24 - hour) * 60 * 60 * 1000;// 从下一个整点0点开始
		// The wakeup type fires the alarm even while the device sleeps.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				timeInMillis, AlarmManager.INTERVAL_DAY, pIntent);
	}

	/**
	 * Treats the device as online if either the mobile or the Wi-Fi network reports connected; a
	 * missing NetworkInfo counts as not connected.
	 */
	private boolean isNetAvailable(Context context) {

		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();
		boolean wifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();
		if (DBG)
			Log.i(TAG, "onStart:" + mobConnected + ":"
					+ wifiConnected);
		if (mobConnected || wifiConnected) {
			return true;
		} else {
			return false;
		}
	}

	private DBHelper mDbHelper;
	private WeatherEngine mWeatherEngine;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Assigned before super.onReceive, because the superclass dispatches to onUpdate and the
		// others, which may start a location request that needs this context.
		mContext = context;

		super.onReceive(context, intent);
		String action = intent.getAction();
		// Assigned on each broadcast; LocationTask reads this field in the background to resolve
		// the city.
		mWeatherEngine = ((WeatherApplication) context
				.getApplicationContext()).getWeatherEngine();
		if (DBG)
			Log.i(TAG, "onReceive action = " + action);

		// Unlocking restarts text cycling, which the screen-off case of ACTION_CHANGETEXT cancels.
		if (action.equals(Intent.ACTION_USER_PRESENT)) {
			startTextShowAlarm(context);
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Repeats the first-run default-city setup for a reboot, but this path only inserts
			// into the database and does not add the city to the application's list.
			final Context ctx = context;
			final boolean isInit = PreferenceUtils.getPrefs(ctx).getBoolean(
					PreferenceUtils.IS_INIT_KEY, false);
			mDbHelper = DBHelper.getInstance(context);
			WeatherApplication.getInstance().executeTask(new Runnable() {

				@Override
				public void run() {
					WeatherApplication.init();
					if (!isInit) {
						City city = new City();
						String mcc = Utils.getMcc(ctx, "520");
						if (mcc.equals("460")) {
							city.id = "2161853";
							city.city = "深圳";
							city.country = "中国";
						} else if (mcc.equals("404")) {
							city.id = "28743736";
							city.city = "Delhi";
							city.country = "India";
						} else {
							city.id = "1225448";
							city.city = "Bangkok";
							city.country = "Thailand";
						}
						city.isAutoAdd = true;
						if (!WeatherApplication.getInstance().isExistCity(
								city.id)) {
							mDbHelper.insertCity(city);
						}
					}
					ctx.startService(new Intent(ctx, WeatherUpdateService.class));
				}
			});
		} else if (ACTION_AUTO_REFRESH.equals(action)) {
			// When offline the refresh is not lost: the flag is set and picked up by the
			// connectivity branch below.
			if (isNetAvailable(context)) {
				Intent i = new Intent(context, WeatherUpdateService.class);
				i.setAction(WeatherWidget4x4.ACTION_AUTO_REFRESH);
				context.startService(i);
			} else {
				PreferenceUtils.setNeedUpdate(context, true);
			}
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {// 网络状态变化
			mDbHelper = DBHelper.getInstance(context);
			// On reconnect, a deferred refresh runs first, then location is requested if setup is
			// still pending.
			if (isNetAvailable(context)) {
				boolean needUpdate = PreferenceUtils.isNeedUpdate(context);
				if (needUpdate) {
					Intent i = new Intent(context, WeatherUpdateService.class);
					i.setAction(WeatherWidget4x4.ACTION_AUTO_REFRESH);
					context.startService(i);
				}
				boolean isInit = PreferenceUtils.getPrefs(context).getBoolean(
						PreferenceUtils.IS_INIT_KEY, false);
				if (!isInit) {
					initLocation(context);
				}
			}
		} else if (ACTION_PUSH_MESSAGE.equals(action)) {
			// The push payload is stored off the main thread, and the notification is only
			// refreshed when the insert returns a positive result.
			final PushMessage message = intent
					.getParcelableExtra("message");
			mDbHelper = DBHelper.getInstance(context);
			final Context ctx = context;
			WeatherApplication.getInstance().executeTask(new Runnable() {

				@Override
				public void run() {
					if (mDbHelper.insertMessage(message) > 0) {
						Intent i = new Intent(ctx, WeatherUpdateService.class);
						i.setAction(WeatherWidget4x4.ACTION_UPDATE_NOTIFICATION);
						ctx.startService(i);
					}
				}
			});
			// Runs without waiting for the insert, so the message count it checks may not include
			// this message yet.
			startTextShowAlarm(context);
		} else if (ACTION_CALENDAR.equals(action)) {
			// Calendar clicks are handed straight to the service with the same action.
			Intent i = new Intent(context, WeatherUpdateService.class);
			i.setAction(ACTION_CALENDAR);
			context.startService(i);
		} else if (ACTION_CHANGETEXT.equals(action)) {
			PowerManager manager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			// With the screen off, text cycling is stopped rather than refreshing the
			// notification.
			boolean screenOn = manager.isScreenOn();
			if (screenOn) {
				Intent i = new Intent(context, WeatherUpdateService.class);
				i.setAction(WeatherWidget4x4.ACTION_UPDATE_NOTIFICATION);
				context.startService(i);
			} else {
				cancelTextShowAlarm(context);
			}
		}
	}

	/**
	 * Held in a field so the delayed runnable can unregister and destroy the same proxy.
	 */
	private LocationManagerProxy mLocationManagerProxy;

	private void initLocation(final Context ctx) {
		// The flag blocks overlapping requests for the 10 seconds a request stays open.
		if (!inInitLocation) {
			Log.i(TAG, "启动定位");
			inInitLocation = true;
			mLocationManagerProxy = LocationManagerProxy.getInstance(ctx);
			// 单次网络定位，10秒后停止
			mLocationManagerProxy.requestLocationData(
					"lbs", -1, 500, this);
			// GPS is switched on for the same request after the network request has been
			// registered.
			mLocationManagerProxy.setGpsEnable(true);
			// Posted to the main looper, so the cleanup runs even though this method may be called
			// from a worker thread.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

				@Override
				public void run() {
					// Clears the guard before tearing down, so a later broadcast can start a new
					// request.
					inInitLocation = false;
					if (mLocationManagerProxy != null) {
						mLocationManagerProxy.removeUpdates(WeatherWidget4x4.this);
						mLocationManagerProxy.destroy();
					}
				}
			}, 10000);
		}
	}

	/**
	 * Schedules nothing when no messages are stored; one message gives a single firing and more
	 * than one give a repeating cycle.
	 */
	private void startTextShowAlarm(Context context) {
		if (DBG)
			Log.i(TAG, "startTextShowAlarm..");
		mDbHelper = DBHelper.getInstance(context);
		int count = mDbHelper.getMessageCount();
		if (count > 0) {
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			long timeInMillis = SystemClock.elapsedRealtime();

			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			Intent intent = new Intent(context, WeatherWidget4x4.class);
			intent.setAction(WeatherWidget4x4.ACTION_CHANGETEXT);
			// Request code 0 matches the auto-refresh alarm, but the different action keeps the
			// two PendingIntents separate.
			final PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
					intent, 0);

			// The first firing comes one second after now.
			timeInMillis += 1 * 1 * 1000;// 1秒钟执行
			// With two or more messages the alarm repeats every 60,000 ms so the text rotates; a
			// single message is shown once.
			if (count > 1) {
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						timeInMillis, 60 * 1 * 1000, pIntent);// 一分钟一次
			} else {
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						timeInMillis, pIntent);
			}
		}
	}

	private void cancelTextShowAlarm(Context context) {
		if (DBG)
			Log.i(TAG, "cancelTextShowAlarm..");
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(context, WeatherWidget4x4.class);
		intent.setAction(WeatherWidget4x4.ACTION_CHANGETEXT);
		final PendingIntent pIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		alarmManager.cancel(pIntent);
	}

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
	 * Only a fix with error code 0 is used; a null or failed location is ignored, so setup stays
	 * pending until the next request.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			if (location.getAMapException().getErrorCode() == 0) {
				Double geoLat = location.getLatitude();
				Double geoLng = location.getLongitude();
				String city = location.getCity();
				String address = location.getAddress();
				// Stores the coordinates as strings, so 22.5 becomes "22.5", along with the
				// address.
				SharedPreferences.Editor editor = PreferenceUtils
						.getPrefs(mContext).edit();
				editor.putString("latitude", geoLat + "");
				editor.putString("longitude", geoLng + "");
				editor.putString("address", address);
				editor.commit();
				Log.i(TAG, "定位成功city:" + city);
				Log.i(TAG, "定位成功address:" + address);
				Log.i(TAG, "定位成功geoLat:" + geoLat);
				Log.i(TAG, "定位成功geoLng:" + geoLng);
				Log.i(TAG, "定位成功address:" + address);

				// Resolves the place on a background thread; the result is handled in
				// onPostExecute.
				new LocationTask(mContext, city, geoLat, geoLng).execute();
			}
		}
	}

	/**
	 * True only between starting a location request and its 10-second cleanup.
	 */
	private boolean inInitLocation = false;

	/**
	 * Turns a located place into a City through the weather provider and makes the first match the
	 * local city.
	 */
	private class LocationTask extends AsyncTask<Void, Void, List<City>> {
		private String mLocation;
		private Context mContext;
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
		protected List<City> doInBackground(Void... params) {
			if (DBG)
				Log.i(TAG, "启动城市编码查询:" + mLocation);
			// Passes both the city name and the coordinates; the result may be null or empty, and
			// onPostExecute handles both.
			return mWeatherEngine.getWeatherProvider()
					.getLocations(mLocation, geoLat, geoLng);
		}

		@Override
		protected void onPostExecute(List<City> result) {
			if (result != null && result.size() > 0) {
				if (result.size() > 0) {
					City city = result.get(0);
					if (DBG)
						Log.i(TAG, "城市编码查询成功:" + city);
					// Marks the result as the local city and not as a placeholder, unlike the
					// default city added on first run.
					city.isLocal = true;
					city.isAutoAdd = false;
					// A located city that is already saved keeps its row rather than gaining a
					// second one.
					boolean saved = WeatherApplication.getInstance().isExistCity(city.id);
					mDbHelper.locatedAutoAddCity(city.id);
					if (!saved) {
						mDbHelper.insertCity(city);
					}
					// Takes the placeholder default out of the application's list before the
					// located city goes in.
					WeatherApplication.getInstance().removeAutoAddCity();
					WeatherApplication.getInstance().addCity(city);
					// Once set, onUpdate, boot and connectivity changes no longer add a default
					// city or request location.
					PreferenceUtils.setBoolean(mContext,
							PreferenceUtils.IS_INIT_KEY, true);
					// Starts the service so the widget shows the located city.
					mContext.startService(new Intent(mContext,
							WeatherUpdateService.class));
				}
			} else {
				// On failure the init flag stays unset, so a later connectivity change tries
				// location again.
				if (DBG)
					Log.i(TAG, "城市编码查询失败:" + result);
			}
		}
	}
}
