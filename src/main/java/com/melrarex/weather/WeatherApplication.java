/*
 * Holds process-wide state for the weather app: a static self reference set in onCreate, the
 * in-memory list of saved cities, a single-thread executor, the image loader setup and the last
 * city-update time kept in preferences. onCreate must run before init, because init, loadCity and
 * the city methods all reach through the static me and its DBHelper. init reads the city rows from
 * the database into mCityList on the caller's thread, marks them loaded and broadcasts
 * LOAD_CITY_ACTION. Later additions and removals edit that list in memory while holding its lock.
 */
package com.melrarex.weather;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.baidu.frontia.FrontiaApplication;
import com.melrarex.weather.config.PreferenceUtils;
import com.melrarex.weather.db.DBHelper;
import com.melrarex.weather.engine.WeatherEngine;
import com.melrarex.weather.engine.WeatherProvider.City;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WeatherApplication extends FrontiaApplication {

	private static final String TAG = "WeatherApplication";
	private static final boolean DBG = true;

	/**
	 * Created lazily by getNotificationManager and shared by every caller after that.
	 */
	static NotificationManager notificationManager;
	/**
	 * Reused by makeToast, so repeated messages replace the text of one toast instead of stacking
	 * new ones.
	 */
	public static Toast toast;
	/**
	 * Set in onCreate; every static helper reaches the application through it.
	 */
	private static WeatherApplication me;
	private WeatherEngine mWeatherEngine;
	private boolean isLavaAppMarketAvailable;
	private ArrayList<City> mCityList = new ArrayList<City>();
	private DBHelper mDbHelper;
	public static String IMEI = null;
	public static final String LOAD_CITY_ACTION = "com.melrarex.weather.LOADCITY";
	/**
	 * Milliseconds since the epoch of the last city update, mirrored in the last_update_city
	 * preference so it survives restarts; 0 when it was never set.
	 */
	private long lastUpdateCityTime;
	/**
	 * One worker thread, so tasks passed to executeTask run one at a time in the order they were
	 * submitted.
	 */
	private ExecutorService singleTask;
	/**
	 * Cleared by init and set only at the end of loadTask, after the new list is in place.
	 */
	private boolean cityLoaded = false;
	/**
	 * Reads every row from getAllCities into City objects, installs them as the city list, then
	 * sets cityLoaded and broadcasts LOAD_CITY_ACTION so listeners know the list is ready. Column
	 * indexes are looked up once before the loop, and an empty cursor installs an empty list
	 * rather than keeping the old one.
	 */
	private Runnable loadTask = new Runnable() {

		@Override
		public void run() {
			Log.i(TAG, "start load city list");
			ArrayList<City> citys = new ArrayList<City>();
			Cursor cursor = mDbHelper.getAllCities();
			if (cursor.moveToFirst()) {
				int cityIdIndex = cursor.getColumnIndex("city_id");
				int cityNameIndex = cursor.getColumnIndex("city_name");
				int countryIdIndex = cursor.getColumnIndex("country_id");
				int countryNameIndex = cursor.getColumnIndex("country_name");
				int priIndex = cursor.getColumnIndex("pri");
				int isAutoAddIndex = cursor.getColumnIndex("is_auto_add");
				do {
					City city = new City();
					city.id = cursor.getString(cityIdIndex);
					city.city = cursor.getString(cityNameIndex);
					city.countryId = cursor.getString(countryIdIndex);
					city.country = cursor.getString(countryNameIndex);
					city.priority = cursor.getString(priIndex);
					city.isAutoAdd = cursor.getInt(isAutoAddIndex) == 1;
					citys.add(city);
				} while (cursor.moveToNext());
			}
			cursor.close();
			setAllCitys(citys);
			cityLoaded = true;
			Intent intent = new Intent();
			intent.setAction(LOAD_CITY_ACTION);
			sendBroadcast(intent);
		}
	};

	public static WeatherApplication getInstance() {
		return me;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		me = this;
		// Restores the saved update time; 0 when the key is absent, which makes any current time
		// look more than a day old.
		me.lastUpdateCityTime = PreferenceUtils.getPrefs(me).getLong("last_update_city", 0);
		// Created here, so executeTask can only be used after onCreate has run.
		me.singleTask = Executors.newSingleThreadExecutor();
		IMEI = getMobileIMEI(this);
		initImageLoader(this);
		ExceptionHandler.getInstance().init();
	}

	public static NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getInstance().getSystemService(NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	public static void initImageLoader(Context context) {
		// This configuration tuning is custom. You can tune every option, you
		// may tune some of them,
		// or you can create default configuration by
		// ImageLoaderConfiguration.createDefault(this);
		// method.
		File cacheDir = StorageUtils.getCacheDirectory(context);
		// Images are capped at 480x800 when cached and are loaded by three low-priority threads in
		// FIFO order. They are held in a 2 MB LRU memory cache and stored on disk in the app cache
		// directory under hashed file names, and only one size of each image is kept in memory.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(480, 800)
                        // width, height
				.diskCacheExtraOptions(480, 800, null).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2).tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory().memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.diskCache(new UnlimitedDiskCache(cacheDir)).diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100)
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(context))
				.imageDecoder(new BaseImageDecoder(true))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).writeDebugLogs();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config.build());

	}

	public static String getMobileIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns the device identifier from TelephonyManager; onCreate stores it in the static
		// IMEI.
		return tm.getDeviceId();
	}

	public static Context getInstanceContext() {
		if (me == null) {
			me = new WeatherApplication();
		}
		return me.getApplicationContext();
	}

	public static void makeToast(String string) {

		if (toast == null) {
			// The first call creates the shared toast with a long duration; later calls only
			// change its text and show it again.
			toast = Toast.makeText(getInstanceContext(), string, Toast.LENGTH_LONG);
		} else {
			toast.setText(string);
		}
		toast.show();

	}

	/**
	 * Must run after onCreate. It binds the database helper, clears cityLoaded and reloads the
	 * city list. It then checks whether the app market package can handle a main intent in the
	 * APP_MARKET category.
	 */
	public static void init() {
		me.mDbHelper = DBHelper.getInstance(me);
		me.cityLoaded= false;
        // load city list synchronously on the calling thread
        loadCity();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_APP_MARKET);
		intent.setPackage("com.melrarex.appstore");
		// Any matching activity sets the flag to true.
		me.isLavaAppMarketAvailable = me.getPackageManager().queryIntentActivities(intent, 0)
				.size() > 0;
	}
	
	public static void loadCity(){
		// Calls run directly instead of handing it to singleTask, so the caller blocks until the
		// rows are read and the broadcast is sent.
		me.loadTask.run();
	}
	
	public boolean isLavaAppMarketAvailable() {
		return isLavaAppMarketAvailable;
	}

	public long getLastUpdateCityTime() {
		return lastUpdateCityTime;
	}

	public void updateLastUpdateTime(long time) {
		lastUpdateCityTime = time;
		// commit writes the preference synchronously, keeping the field and storage in step.
		PreferenceUtils.getPrefs(me).edit().putLong("last_update_city", time).commit();
	}

	public WeatherEngine getWeatherEngine() {
		if (mWeatherEngine == null) {
			// Fetched on first use; setWeatherEngine can replace it.
			mWeatherEngine = WeatherEngine.getInstance(this);
		}
		return mWeatherEngine;
	}

	public void setWeatherEngine(WeatherEngine engine) {
		mWeatherEngine = engine;
	}

	public ArrayList<City> getAllCitys() {

		// A non-empty list is returned as is, and only an empty one triggers a database read, so
		// an empty city table is queried again on every call.
		if (mCityList.size() > 0)
			return mCityList;
		ArrayList<City> citys = new ArrayList<City>();
		// Binds the helper here as well, so this works even when init has not run.
		me.mDbHelper = DBHelper.getInstance(me);
		Cursor cursor = mDbHelper.getAllCities();
		if (cursor.moveToFirst()) {
			int cityIdIndex = cursor.getColumnIndex("city_id");
			int cityNameIndex = cursor.getColumnIndex("city_name");
			int countryIdIndex = cursor.getColumnIndex("country_id");
			int countryNameIndex = cursor.getColumnIndex("country_name");
			int priIndex = cursor.getColumnIndex("pri");
			int isAutoAddIndex = cursor.getColumnIndex("is_auto_add");
			do {
				City city = new City();
				city.id = cursor.getString(cityIdIndex);
				city.city = cursor.getString(cityNameIndex);
				city.countryId = cursor.getString(countryIdIndex);
				city.country = cursor.getString(countryNameIndex);
				city.priority = cursor.getString(priIndex);
				city.isAutoAdd = cursor.getInt(isAutoAddIndex) == 1;
				citys.add(city);
			} while (cursor.moveToNext());
		}
		cursor.close();
		setAllCitys(citys);
		return mCityList;
	}

	public void setAllCitys(ArrayList<City> citys) {
		// Replaces the reference rather than copying, so the caller's list becomes the shared one.
		synchronized (this) {
			mCityList = citys;
		}
	}

	public boolean isExistCity(String cityId) {
		// Linear scan comparing ids with equals; cityId must not be null because equals is called
		// on it.
		for (City cp : mCityList) {
			if (cityId.equals(cp.id)) {
				return true;
			}
		}
		return false;
	}

	public void addCity(City city) {
		synchronized (this) {
			// DBHelper's listener and the code that saved the city may both add it; it is listed
			// once.
			if (!isExistCity(city.id)) {
				mCityList.add(city);
			}
		}
	}

	public void removeCity(String cityId) {
		synchronized (this) {
			// Removes only the first city with a matching id. The break leaves the for-each loop
			// right after the removal, since taking another step would throw
			// ConcurrentModificationException.
			for (City c : mCityList) {
				if (cityId.equals(c.id)) {
					mCityList.remove(c);
					break;
				}
			}
		}
	}
	
	public void executeTask(Runnable runnable){
		singleTask.execute(runnable);
	}

	public boolean isCityLoaded(){
		return cityLoaded;
	}
	
	public void removeAutoAddCity() {
		synchronized (this) {
			// Uses the iterator's own remove so every auto-added city is dropped in one pass
			// without breaking the iteration.
			Iterator<City> iterator = mCityList.iterator();
			while (iterator.hasNext()) {
				City c = iterator.next();
				if (c.isAutoAdd) {
					iterator.remove();
				}
			}
		}
	}
}
