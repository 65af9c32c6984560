/*
 * Keeps a 4x4 home-screen weather widget and a daily forecast notification up to date. Each
 * onStartCommand builds a fresh RemoteViews with click intents and resolves the widget city from
 * the "widget_city" preference, falling back to the first stored city and saving that choice. It
 * then does one of four things: fetches new data on a worker, rotates a stored push message into
 * the widget, opens the calendar, or redraws from cached weather. updateWeatherView fetches in the
 * background through refreshData when the cache is from another day, and mHandler carries the
 * result back to redraw the full view or only the city and date. A one-second Timer started in
 * onCreate counts mCount down through handler, and every sixty ticks it may post a forecast
 * notification.
 */
package com.melrarex.weather.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.BigPictureStyle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import com.baidu.push.PushMessage;
import com.melrarex.weather.R;
import com.melrarex.weather.WeatherApplication;
import com.melrarex.weather.WelcomeActivity;
import com.melrarex.weather.adapter.WeatherIconUtils;
import com.melrarex.weather.config.PreferenceUtils;
import com.melrarex.weather.db.DBHelper;
import com.melrarex.weather.engine.WeatherDataNotFoundException;
import com.melrarex.weather.engine.WeatherEngine;
import com.melrarex.weather.engine.WeatherInfo;
import com.melrarex.weather.engine.WeatherInfo.DayForecast;
import com.melrarex.weather.engine.WeatherProvider;
import com.melrarex.weather.engine.WeatherProvider.City;
import com.melrarex.weather.engine.WeatherResProvider;
import com.melrarex.weather.fragment.SystemUtils;
import com.melrarex.weather.util.AbDateUtil;
import com.melrarex.weather.util.ImageUtils;
import com.melrarex.weather.util.PreferencesUtil;
import com.melrarex.weather.util.Utils;
import com.melrarex.weather.view.TemperatureGraphView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used only as a started service: onStartCommand returns START_STICKY, so the system may restart
 * it with a null intent, which takes the default widget-redraw branch.
 */
public class WeatherUpdateService extends Service {

	/**
	 * Part of the filter built by registerReceiver; when received while the screen is on, it
	 * redraws from the cache through updateWeatherView without restarting the service.
	 */
	public static final String ACTION_FORCE_UPDATE = "com.melrarex.weather.FORCE_WEATHER_UPDATE";

	private static final String TAG = "WeatherUpdateServices";

	/**
	 * Gates only some of the logging; several Log calls run whatever its value.
	 */
	private static boolean DBG = true;

	/**
	 * Last screen state reported to mScreenUpdateBroadcast; it starts true so updates are allowed
	 * before any screen broadcast arrives.
	 */
	private static boolean mScreenON = true;

	private WeatherApplication mApplication;

	private DBHelper mDbHelper;

	/**
	 * Replaced on every onStartCommand, so text and images set by earlier calls are not carried
	 * over; updateWeatherView and updateCityAndTimeView both push this same object to the widget.
	 */
	private RemoteViews mWidgetViews;

	/**
	 * Set only in the default branch of onStartCommand; refreshData fetches for it, and when it is
	 * empty updateWeatherView returns without drawing.
	 */
	String cityId;

	/**
	 * Shown by updateCityAndTimeView when no forecast is available to draw.
	 */
	String cityName;

	/**
	 * Parses DayForecast dates in setDayForecast; the fixed English locale lets abbreviated month
	 * names parse whatever the device language.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy",
			Locale.ENGLISH);

	/**
	 * Formats the abbreviated weekday in the device's default locale for the forecast rows.
	 */
	SimpleDateFormat sdfWeek = new SimpleDateFormat("EE");

	SimpleDateFormat sdfMonth = new SimpleDateFormat("M/d");

	/**
	 * Binding is not supported; callers must use startService.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = (WeatherApplication) getApplication();
		mDbHelper = DBHelper.getInstance(this);
		registerReceiver();

		// The first tick comes after one second and then one every second, on the Timer's own
		// thread; handler, created with the service, receives the messages on the main thread.
		final Timer timer = new Timer();
		mTimer = timer;
	    TimerTask task = new TimerTask() {
	      @Override
	      public void run() {
	        // Counts down from 60, and handler sets it back to 60 when it reaches 0, so the time
	        // check runs once per sixty ticks.
	        mCount--;
	        Message message = new Message();
	        message.what = mCount;
	        message.obj = timer;
	        
	        handler.sendMessage(message);  
	      }
	    };
	    timer.schedule(task, 1000, 1000);
	}

	/**
	 * Set once onStartCommand finds stored cities; after that the receiver ignores LOADCITY, so
	 * that broadcast no longer restarts the service.
	 */
	private boolean isUpdated = false;

	int mCount = 60;

	/** The minute check's timer, cancelled when the service is destroyed. */
	private Timer mTimer;

	/**
	 * Acts only on the tick that reaches zero. A notification is posted only when the time string
	 * equals "07:00:00" exactly at that tick and "checkbox_preference" is true (default false).
	 */
	Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	      super.handleMessage(msg);
	      if (msg.what == 0) {
	        if(AbDateUtil.getLastTimeOfDayString().equals("07:00:00")){
	          if( PreferencesUtil.getBoolean(mApplication, "checkbox_preference", false)){
	            initShowNotificationCity();
	          }
	        }
	        mCount=60;
	      }
	    }
	};

	/**
	 * Loads every stored city from the database, then picks the "widget_city" one. A value of "0"
	 * means no choice and takes the first city; an id with no match, or an empty table, leaves
	 * city null, and initShowNotification then does nothing.
	 */
	private void initShowNotificationCity() {
		ArrayList<City> citys = new ArrayList<WeatherProvider.City>();
		Cursor cursor = mDbHelper.getAllCities();
		// moveToFirst is false on an empty cursor, so no rows are read; the column indexes are
		// looked up once before the loop.
		if (cursor.moveToFirst()) {
			int cityIdIndex = cursor.getColumnIndex("city_id");
			int cityNameIndex = cursor.getColumnIndex("city_name");
			int countryIdIndex = cursor.getColumnIndex("country_id");
			int countryNameIndex = cursor.getColumnIndex("country_name");
			int priIndex = cursor.getColumnIndex("pri");
			do {
				City city = new City();
				city.id = cursor.getString(cityIdIndex);
				city.city = cursor.getString(cityNameIndex);
				city.countryId = cursor.getString(countryIdIndex);
				city.country = cursor.getString(countryNameIndex);
				city.priority = cursor.getString(priIndex);
				citys.add(city);
			} while (cursor.moveToNext());
		}
		// Closed on both paths, whether or not any rows were read.
		cursor.close();
		String cityId = PreferenceUtils.getDefaultPrefs(mApplication)
				.getString("widget_city", "0");
		City city = null;
		if (citys.size() > 0) {
			if (!cityId.equals("0")) {
				for (int i = 0; i < citys.size(); i++) {
					City aCity = citys.get(i);
					if (cityId.equals(aCity.id)) {
						city = aCity;
						break;
					}
				}
			} else {
				city = citys.get(0);
			}

		}
		initShowNotification(city);
	}

	/**
	 * Uses only the engine cache and never fetches. Forecast index 1 is used, or index 2 if index
	 * 1 has code "N/A"; if the chosen entry is still "N/A", nothing is shown. A missing cache, a
	 * short list or a non-numeric code throws and is only printed.
	 */
	private void initShowNotification(City city) {

		if (city != null) {
			try {
				WeatherInfo info = WeatherApplication.getInstance()
						.getWeatherEngine().getCache(city.id);
				List<DayForecast> forecasts = info.getDayForecast();
				DayForecast forecast;
				if (forecasts.get(1).getConditionCode().equals("N/A")) {
					forecast = forecasts.get(2);
				} else {
					forecast = forecasts.get(1);
				}

				if (!forecast.getConditionCode().equals("N/A")) {
					// Only the condition codes listed below lead to a notification; any other code
					// falls through silently.
					int type = Integer.parseInt(forecast.getConditionCode());
					switch (type) {
					case 0:
					case 1:
					case 2:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 22:
					case 24:
					case 35:
					case 37:
					case 38:
					case 39:
					case 40:
					case 41:
					case 42:
					case 43:
					case 45:
					case 46:
					case 47:
					case 180:
					case 200:
					case 210:
						showNotification(city, forecast);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	Bitmap bigbtm;

	/**
	 * The four placeholders take date, city, condition and temperature, in that order, and become
	 * the expanded title.
	 */
	private String mShareNormalStr = "%s,%s,%s,%s";

	private void showNotification(City city, DayForecast forecast) {

		String time = String.valueOf(forecast.getDate());
		String name = String.valueOf(forecast.getCity());
		String weather = String.valueOf(forecast.getCondition());
		// Appends a degree sign, so a temperature of "25" becomes "25°".
		String temp = forecast.getTemperature() + "°";
		String shareStr = String.format(mShareNormalStr, time, name, weather, temp);
		int type = Integer.parseInt(forecast.getConditionCode());
		// Background image chosen by condition code; it is stored in the bigbtm field, which each
		// call overwrites.
		bigbtm = SystemUtils.readBitMap(
				WeatherApplication.getInstanceContext(),
				WeatherIconUtils.getRawNormalBg(type));

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				WeatherApplication.getInstanceContext());
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(WeatherIconUtils.getWeatherResources(
				WeatherApplication.getInstanceContext(),
				R.string.weather_warnings_msg));
		builder.setContentText(WeatherIconUtils.getWeatherResources(
				WeatherApplication.getInstanceContext(), R.string.today)
				+ "："
				+ WeatherIconUtils.getWeather(
						WeatherApplication.getInstanceContext(), type));

		builder.setTicker(WeatherIconUtils.getWeatherResources(
				WeatherApplication.getInstanceContext(),
				R.string.weather_warnings));

		BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
		bigPictureStyle.bigPicture(bigbtm);
		bigPictureStyle.setBigContentTitle(shareStr);
		// The Notification built here is discarded; the one posted is built again at notify, after
		// the auto-cancel and content intent are set.
		builder.setStyle(bigPictureStyle).build();
		builder.setAutoCancel(true);
		Intent resultIntent = new Intent(
				WeatherApplication.getInstanceContext(), WelcomeActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
		// PendingIntent to WelcomeActivity.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				WeatherApplication.getInstanceContext(), 0, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);

		// A random id from 0 to 999 means successive notifications usually stack; when two ids
		// match, the newer one replaces the older.
		int notificationId = new Random().nextInt(1000);
		WeatherApplication.getNotificationManager().notify(notificationId,
				builder.build());
	}

	/**
	 * The action decides the work; a null intent or an unknown action falls to the widget-redraw
	 * branch. With no stored cities, the views and click intents are built but never pushed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		mWidgetViews = new RemoteViews(mApplication.getPackageName(),
				R.layout.widget_weathertrendwidget4x4);
		initService();

		final ArrayList<City> lists = WeatherApplication.getInstance()
				.getAllCitys();

		if (lists != null && lists.size() > 0) {
			isUpdated = true;
            // AUTOREFRESH resolves and saves the city on a worker, fetches fresh data and caches
            // it. It then restarts this service with no action, so the default branch redraws from
            // the new cache.
            if (intent != null && WeatherWidget4x4.ACTION_AUTO_REFRESH.equals(intent.getAction())) {
            	Log.i(TAG, "ACTION_AUTO_REFRESH");
                WeatherApplication.getInstance().executeTask(new Runnable() {
                   
					@Override
                    public void run() {
                		WeatherApplication app = (WeatherApplication) getApplication();
                		SharedPreferences sp = PreferenceUtils.getDefaultPrefs(app);
                		String cityId = sp.getString(
                				"widget_city", "0");

                		City city = null;
                		if (!cityId.equals("0")) {
                			for (int i = 0; i < lists.size(); i++) {
                				City aCity = lists.get(i);
                				if (cityId.equals(aCity.id)) {
                					city = aCity;
                					break;
                				}
                			}
                		}
                		if (city == null) {
                			city = lists.get(0);
                		}
                		// commit writes the choice at once, so the start that follows resolves to
                		// the same city.
                		sp.edit().putString(
                				"widget_city", city.id).commit();
                		WeatherEngine engine = app.getWeatherEngine();                     
                        try {
                        	WeatherInfo info = engine.getWeatherProvider()
                    		.getWeatherInfo(city.id, 
                    			city.city, PreferenceUtils.isMetric(app));
                        	Log.i(TAG, "get weather info:" + info);
                            if (info != null) {
                            	engine.setToCache(info, city.id);
                            	startService(new Intent(
                                		WeatherUpdateService.this, WeatherUpdateService.class));
                            }                            
                            // Runs when the fetch returns, even with null info, but is skipped
                            // when WeatherDataNotFoundException is thrown.
                            PreferenceUtils.setNeedUpdate(WeatherUpdateService.this, false);
                        } catch (WeatherDataNotFoundException e) {
                			e.printStackTrace();
                		}                  
                    }
                });
            } else if (intent != null && WeatherWidget4x4.ACTION_UPDATE_NOTIFICATION.equals(intent.getAction())) {
                // The stored index picks which saved push message to show; UpdateNotificationTask
                // wraps and advances it.
                int index = PreferenceUtils.getLastShowIndex(this);               
                new UpdateNotificationTask().execute(index);
            } else if (intent != null && WeatherWidget4x4.ACTION_CALENDAR.equals(intent.getAction())) {
                if (DBG) Log.i(TAG, "ACTION_CALENDAR");
                // Opens the calendar app directly, the same target as the wt_calendar click intent
                // set in initService.
                Intent intent2 = new Intent(Intent.ACTION_MAIN);
                intent2.addCategory(Intent.CATEGORY_APP_CALENDAR);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);
            } else {
            	Log.i(TAG, "update widget");
        		WeatherApplication app = (WeatherApplication) getApplication();
        		SharedPreferences sp = PreferenceUtils.getDefaultPrefs(app);
        		String id = sp.getString(
        				"widget_city", "0");
        		City city = null;
        		if (!id.equals("0")) {
        			for (int j = 0; j < lists.size(); j++) {
        				City aCity = lists.get(j);
        				if (id.equals(aCity.id)) {
        					city = aCity;
        					break;
        				}
        			}
        		}
        		// lists is known non-empty here, so this fallback always finds a city, and the
        		// block below always runs.
        		if (city == null) {
        			if (lists.size() > 0) {
        				city = lists.get(0);
        			}
        		}
        		if (city != null) {
        			cityId = city.id;
        			cityName = city.city;
        			sp.edit().putString(
        				"widget_city", cityId).commit();
        			updateWeatherView();
        		}
            }
		}
		return Service.START_STICKY;
	}

	/**
	 * Wires the two click targets on mWidgetViews; it must run after the RemoteViews is created
	 * and before any updateAppWidget call. Both PendingIntents use request code 1 but differ in
	 * component and category, so they stay distinct.
	 */
	private void initService() {
		Log.i(TAG, "initService");
		//start app 
		Intent enterIntent = new Intent(Intent.ACTION_MAIN);
		enterIntent.setClass(this, WelcomeActivity.class);
		enterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent enterPIntent = PendingIntent.getActivity(this,
				1, enterIntent, 1);
		mWidgetViews.setOnClickPendingIntent(R.id.wt_change, enterPIntent);
		
		//calendar
		Intent calendarIntent = new Intent(Intent.ACTION_MAIN);
		calendarIntent.addCategory(Intent.CATEGORY_APP_CALENDAR);
		calendarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent calendarPIntent = PendingIntent.getActivity(this, 
				1, 
				calendarIntent, 1);
		mWidgetViews.setOnClickPendingIntent(R.id.wt_calendar, calendarPIntent);
		
	}
	
	/**
	 * Type 1 opens message.url with ACTION_VIEW. Any other type builds an intent from only the
	 * non-blank action, category and class fields. Any exception, such as a null url, is dropped
	 * and the widget is left unchanged.
	 */
	private void updateNotification(PushMessage message) {
		try {
			if (message != null) {
				int notifyId = R.id.notificaion;
				// A separate RemoteViews from mWidgetViews; it sets only the message text and its
				// click target before being pushed to every WeatherWidget4x4 instance.
				RemoteViews widgetViews = new RemoteViews(getPackageName(),
						R.layout.widget_weathertrendwidget4x4);
				
				widgetViews.setTextViewText(notifyId, message.title);
				
				PendingIntent pIntent = null;
				if (message.type == 1) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(message.url));
					pIntent = PendingIntent.getActivity(this,
							1, 
							intent, 1);
				} else {
					Intent intent = new Intent();
					if (!Utils.isBlank(message.action)) {
						intent.setAction(message.action);
					}
					if (!Utils.isBlank(message.category)) {
						intent.addCategory(message.category);
					}
					if (!Utils.isBlank(message.clazz)) {
						intent.setClassName(this, message.clazz);
					}
					pIntent = PendingIntent.getActivity(this,
							1, 
							intent, 1);
				}
				widgetViews.setOnClickPendingIntent(notifyId, pIntent);
				WeatherApplication mlavaWeatherApplication = (WeatherApplication) getApplication();
				ComponentName name = new ComponentName(mlavaWeatherApplication, WeatherWidget4x4.class);
				AppWidgetManager						
					.getInstance(mlavaWeatherApplication).updateAppWidget(name,
							widgetViews);
			}
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Listens for screen on/off, forced updates and city loading; all of them reach
	 * mScreenUpdateBroadcast.
	 */
	private void registerReceiver() {
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(ACTION_FORCE_UPDATE);
		ifilter.addAction(Intent.ACTION_SCREEN_ON);
		ifilter.addAction(Intent.ACTION_SCREEN_OFF);
        ifilter.addAction(WeatherApplication.LOAD_CITY_ACTION);
		registerReceiver(mScreenUpdateBroadcast, ifilter);
	}

	@Override
	public void onDestroy() {
		if (DBG) {
			Log.i(TAG,"destory update service");
		}
		mTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Screen-off sets the flag and ignores everything. Otherwise PowerManager.isScreenOn is
	 * checked again before acting, so a missed screen broadcast cannot let an update through while
	 * the display is off.
	 */
	private BroadcastReceiver mScreenUpdateBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DBG)
				Log.d(TAG, String.format("get atcion ==> %S", action));
			if (action.equals(Intent.ACTION_SCREEN_ON))
				mScreenON = true;
			if (action.equals(Intent.ACTION_SCREEN_OFF))
				mScreenON = false;
			if (!mScreenON) {
				if (DBG)
					Log.d(TAG, "Screen is off, not update view");
				return;
			} else {
				PowerManager pm = (PowerManager) getApplicationContext()
						.getSystemService(Context.POWER_SERVICE);
				boolean isScreenON = pm.isScreenOn();
				if (isScreenON) {
					if (action.equals(ACTION_FORCE_UPDATE)) {
						updateWeatherView();
					} else if (WeatherApplication.LOAD_CITY_ACTION.equals(action)
							&& !isUpdated) {
						Intent i = new Intent(context, WeatherUpdateService.class);
						context.startService(i);
					}
				}
			}
		}
	}; 
	
	/**
	 * Starts from the cached info, so a fetch that throws still reports the cached data, while a
	 * fetch that returns null reports failure. The outcome goes to mHandler as arg1 (1 for data, 0
	 * for none), because widget updates happen on the main thread.
	 */
	private void refreshData() {
		WeatherApplication.getInstance().executeTask(new Runnable() {
			  @Override
			  public void run() {
					WeatherApplication app = (WeatherApplication) getApplication();
					WeatherEngine engine = app.getWeatherEngine();
					WeatherInfo info = engine.getCache(cityId);
					try {
						info = engine.getWeatherProvider().getWeatherInfo(
								cityId, null,
								PreferenceUtils.isMetric(app));
					} catch (WeatherDataNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.i(TAG, "get weather info:" + info);
					if (info != null) {
						engine.setToCache(info, cityId);
					}
					PreferenceUtils.setNeedUpdate(
							WeatherUpdateService.this, false);
					Message msg = mHandler.obtainMessage(0);
					msg.arg1 = info != null ? 1 : 0;
					msg.sendToTarget();
			  }
		});
	}
	
	/**
	 * arg1 of 1 redraws the full weather view; 0 shows only the city name and today's date.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			if (msg.arg1 == 1) {
				updateWeatherView();
			} else {
				updateCityAndTimeView();
			}
		};
	};

	int cityIndex = 0;
	/**
	 * Three stages: read the cache, fetch instead when it is stale, then fill the widget. A fetch
	 * is started only if more than 1000 ms passed since the last recorded attempt; with a stored
	 * time of 0, the first call always passes that check.
	 */
	protected void updateWeatherView() {
		if (DBG)
			Log.i(TAG, "update weather view");

		if (TextUtils.isEmpty(cityId)) {
			if (DBG)
				Log.d(TAG, "cityId is null");		
				return;
		} else {
			WeatherResProvider res;
			ArrayList<DayForecast> days;
			try {
				// 1. get weather info
				WeatherApplication app = (WeatherApplication) getApplication();
				WeatherEngine engine = app.getWeatherEngine();
				WeatherInfo info = engine.getCache(cityId);
				long currentTime = System.currentTimeMillis();
				if (currentTime -PreferenceUtils.getLastTime(this) > 1000 
						&& needRefreshData(info)) {
					if (DBG) {
						Log.d(TAG, "widget needRefreshData");
					}
					refreshData();
					PreferenceUtils.setLastTime(this, currentTime);
					return;
				}
				
				// 2. get weather resource provider	
				res = engine.getWeatherProvider()
						.getWeatherResProvider();

				// needRefreshData returns true for null info, so null reaches here only within one
				// second of the last refresh attempt.
				if (info == null) {
					updateCityAndTimeView();
					return;
				}
				days = info.getDayForecast();
			} catch (Exception e) {
				  e.printStackTrace();
				  if (DBG) {
				   Log.d(TAG, "Can't get weather info, not refresh view");
				  }
				  return;
			}

			// 3. update weather view
			DayForecast today = res.getPreFixedWeatherInfo(getApplicationContext(),
					days.get(1));
			Log.d(TAG, "city name is " + today.getCity());
			mWidgetViews.setTextViewText(R.id.tv_wt_city, today.getCity());
			mWidgetViews.setTextViewText(R.id.tv_wt_curr_tmp,
					today.getTemperature());

			String week = res.getWeek(today, this);
			String day = res.getDay(today);
			String month = res.getMonth(today);
			mWidgetViews.setTextViewText(R.id.tv_wt_month, week + " "
					+ day + " " + month);

			Drawable icon = getResources().getDrawable(res
					.getWeatherIconResId(this, today.getConditionCode(),
							null));
			Bitmap iconBitmap = ImageUtils.resizeBitmap(this, icon,
					120);
			mWidgetViews.setImageViewBitmap(R.id.img_wt_weather, iconBitmap);

			mWidgetViews.setTextViewText(R.id.tv_wt_condition,
					today.getCondition());
			mWidgetViews.setTextViewText(R.id.tv_wt_weather_tmp,
					today.getTempRange());

			mWidgetViews.setTextViewText(R.id.tv_wind_direction,
					today.getWindDirection());

			mWidgetViews.setTextViewText(R.id.tv_wind_speed,
					today.getWindSpeed());

			// At most six rows, positions 0 to 5, matching the week0..week5 and img_dayweather0..5
			// ids found by reflection.
			for (int i = 0; i < days.size() && i < 6; i++) {
				setDayForecast(i, days.get(i), res);
			}
			// The temperature graph is drawn off-screen into a bitmap, because RemoteViews cannot
			// host a custom view.
			TemperatureGraphView trendView = new TemperatureGraphView(this);
			trendView.setForecasts(days);
			int[] rect = getBitmapRect(this);
			Bitmap btm = null;
			try {
				// On OutOfMemoryError it runs gc and retries once; if that also fails, the trend
				// image keeps its previous content.
				btm = Bitmap.createBitmap(rect[0], rect[1],
						Bitmap.Config.ARGB_4444);
			} catch (OutOfMemoryError e) {
				try {
					System.gc();
					btm = Bitmap.createBitmap(rect[0], rect[1],
							Bitmap.Config.ARGB_4444);
				} catch (OutOfMemoryError e2) {
					Log.e(TAG, "Out Of Memmory Error");
				}
			}

			if (btm != null) {
				Canvas canvas = new Canvas(btm);
				// The view is never attached to a window, so it has to be laid out by hand before
				// draw can use the size.
				trendView.layout(0, 0, rect[0], rect[1]);
				trendView.draw(canvas);
				mWidgetViews.setImageViewBitmap(R.id.img_wt_trendView, btm);
			}

			WeatherApplication mlavaWeatherApplication = (WeatherApplication) getApplication();
			ComponentName name = new ComponentName(
					mlavaWeatherApplication, WeatherWidget4x4.class);
			AppWidgetManager mgr = AppWidgetManager
					.getInstance(mlavaWeatherApplication);
			mgr.updateAppWidget(name, mWidgetViews);
		}
	}

	/**
	 * Fallback shown when no forecast is available; it updates only the city name and today's
	 * date, formatted as abbreviated weekday, day and month number.
	 */
	public void updateCityAndTimeView() {

		SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MM");

		mWidgetViews.setTextViewText(R.id.tv_wt_city, cityName);
		mWidgetViews.setTextViewText(R.id.tv_wt_month, sdf.format(new Date()));

		WeatherApplication mlavaWeatherApplication = (WeatherApplication) getApplication();
		ComponentName name = new ComponentName(mlavaWeatherApplication,
				WeatherWidget4x4.class);
		AppWidgetManager mgr = AppWidgetManager
				.getInstance(mlavaWeatherApplication);
		mgr.updateAppWidget(name, mWidgetViews);

	}

	/**
	 * Compares the first ten characters of the index-1 forecast's sync timestamp with the current
	 * time formatted by localSyncDateSdf. Any failure, such as null info, a short list or a short
	 * timestamp, counts as stale and returns true.
	 */
	private boolean needRefreshData(WeatherInfo info) {
		try {
			String oldTime = info.getDayForecast().get(1).getSynctimestamp()
					.substring(0, 10);
			String curTime = WeatherProvider.localSyncDateSdf.format(
					new Date()).substring(0, 10);
			return !curTime.equals(oldTime);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Finds view ids by reflection on R.id, so pos 2 reads fields week2 and img_dayweather2. A
	 * missing field or an unparsable date is printed, and that row keeps its old content.
	 */
	private void setDayForecast(int pos, DayForecast forecast,
			WeatherResProvider res) {
		try {
			int weekId = R.id.class.getDeclaredField("week"+pos).getInt(null);
			int imgId = R.id.class.getDeclaredField("img_dayweather" + pos).getInt(null);
			Date date = sdf.parse(forecast.getDate());
			String week = sdfWeek.format(date);
			sdfMonth.format(date);
			mWidgetViews.setTextViewText(weekId, week);
			int resId = res.getWeatherIconResId(this, forecast.getConditionCode(), null);
			mWidgetViews.setImageViewResource(imgId, resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns width and height for the graph bitmap. Example: 1080x1920 pixels, a 72-pixel status
	 * bar and density 3 give 1080-180=900 wide and 1848-1200=648 high.
	 */
	private int[] getBitmapRect(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The portrait size is used in either orientation: a landscape height leaves no room for
		// the graph.
		int width = Math.min(metrics.widthPixels, metrics.heightPixels);
		int height = Math.max(metrics.widthPixels, metrics.heightPixels) - Utils.getStatusBarHeight(context);
		return new int[] {
				width - dpToPix(60.0F), 
				height - dpToPix(400.0F) }; 
	}

	/**
	 * Cycles through stored push messages one per run. With three messages and a stored index of
	 * 3, it wraps to 0, saves 1 and returns message 0; the next run returns message 1 and saves 2.
	 */
	public class UpdateNotificationTask extends
			AsyncTask<Integer, Void, PushMessage> {
		@Override
		protected PushMessage doInBackground(Integer... params) {
			int index = params[0];
			ArrayList<PushMessage> messages = mDbHelper.getAllMessage();
			if (messages == null) {
				messages = new ArrayList<PushMessage>();
			}
			if (index >= messages.size() && messages.size() > 0) {
				index = 0;
			}
			PreferenceUtils.setLastShowIndex(
					WeatherUpdateService.this, index + 1);
			// no stored messages: nothing to show
			return messages.isEmpty() ? null : messages.get(index);
		}

		@Override
		protected void onPostExecute(PushMessage result) {
			updateNotification(result);
		}
	}
	
	/**
	 * Rounds to the nearest pixel: 60 dp at density 1.5 gives 90.5, which truncates to 90.
	 */
	public static int dpToPix(float dps) {
		float factor = Utils.getDensity();
		return (int) (dps * factor + 0.5f);
	}

}
