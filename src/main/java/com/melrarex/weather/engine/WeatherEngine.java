/*
 * Holds the weather provider and each city's last WeatherInfo. The cache lives in memory and in
 * the app's files dir (one serialized file per city), so a new engine, or a restart without a
 * network, still finds the stored weather.
 */
package com.melrarex.weather.engine;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WeatherEngine {
	private static final String TAG = "WeatherEngine";
	private static final String CACHE_PREFIX = "weather_";
	private static final String CACHE_SUFFIX = ".ser";

	private final Context mContext;
	private final WeatherProvider mProvider;
	private final Map<String, WeatherInfo> mCache = new ConcurrentHashMap<String, WeatherInfo>();

	private WeatherEngine(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mProvider = new RemoteWeatherProvider();
	}

	/**
	 * A new engine each call, with an empty memory cache over the same files; WeatherApplication
	 * keeps the one the app uses.
	 */
	public static WeatherEngine getInstance(Context context) {
		return new WeatherEngine(context);
	}

	public WeatherProvider getWeatherProvider() {
		return mProvider;
	}

	/** Keeps info as the city's last weather, in memory and in the files dir; null is ignored. */
	public void setToCache(WeatherInfo info, String cityId) {
		if (info == null || cityId == null) {
			return;
		}
		mCache.put(cityId, info);
		synchronized (this) {
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(new FileOutputStream(cacheFile(cityId)));
				out.writeObject(info);
			} catch (Exception e) {
				Log.e(TAG, "can't store weather of " + cityId, e);
			} finally {
				closeQuietly(out);
			}
		}
	}

	/** The city's last weather, from memory or else from its file; null when none is stored. */
	public WeatherInfo getCache(String cityId) {
		if (cityId == null) {
			return null;
		}
		WeatherInfo info = mCache.get(cityId);
		if (info != null) {
			return info;
		}
		synchronized (this) {
			File file = cacheFile(cityId);
			if (!file.isFile()) {
				return null;
			}
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(file));
				info = (WeatherInfo) in.readObject();
			} catch (Exception e) {
				Log.e(TAG, "can't read stored weather of " + cityId, e);
				return null;
			} finally {
				closeQuietly(in);
			}
		}
		if (info != null) {
			mCache.put(cityId, info);
		}
		return info;
	}

	/** The city id made safe as a file name ("2161853" stays as it is). */
	private File cacheFile(String cityId) {
		return new File(mContext.getFilesDir(),
				CACHE_PREFIX + cityId.replaceAll("[^A-Za-z0-9_-]", "_") + CACHE_SUFFIX);
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}
	}
}
