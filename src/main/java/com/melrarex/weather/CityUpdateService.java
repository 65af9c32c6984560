/*
 * Talks to the weather server for three actions, each on a worker thread through HttpRetriever:
 * cityupdate fetches the server's hot-city list into the hot-city table and broadcasts
 * notifyHotChanged; cityupload reports the City in the "data" extra; suggestupload sends the
 * "content" extra with this device's imei1/imei2. The service stops itself once the last started
 * request is done.
 */
package com.melrarex.weather;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.melrarex.weather.db.DBHelper;
import com.melrarex.weather.engine.HttpRetriever;
import com.melrarex.weather.engine.WeatherProvider.City;
import com.melrarex.weather.http.MAjaxParams;
import com.melrarex.weather.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onStartCommand queues each start on a single worker thread, so requests run one at a time in
 * arrival order. When a request ends, whether it succeeded or threw, the worker posts back to the
 * main thread. There it sends the hot-city broadcast if needed and calls stopSelf with that
 * start's id. Only the newest start id stops the service, so requests still queued keep it
 * running.
 */
public class CityUpdateService extends Service {

	private static final String TAG = "CityUpdateService";
	private static final String ACTION_CITY_UPDATE = "com.melrarex.weather.cityupdate";
	private static final String ACTION_CITY_UPLOAD = "com.melrarex.weather.cityupload";
	private static final String ACTION_SUGGEST_UPLOAD = "com.melrarex.weather.suggestupload";
	private static final String ACTION_HOT_CHANGED = "com.melrarex.weather.notifyHotChanged";

	/**
	 * One thread means hot-city inserts and uploads never overlap.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// A null intent gives a null action, which matches no branch, so that start only stops the
		// service.
		final String action = intent == null ? null : intent.getAction();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				boolean hotChanged = false;
				try {
					// The constant goes first so a null action just fails the comparison.
					if (ACTION_CITY_UPDATE.equals(action)) {
						hotChanged = updateHotCities();
					} else if (ACTION_CITY_UPLOAD.equals(action)) {
						City city = intent.getParcelableExtra("data");
						if (city != null) {
							uploadCity(city);
						}
					} else if (ACTION_SUGGEST_UPLOAD.equals(action)) {
						uploadSuggest(intent.getStringExtra("content"));
					}
				} catch (Exception e) {
					Log.e(TAG, "request failed: " + action, e);
				}
				final boolean notify = hotChanged;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (notify) {
							sendBroadcast(new Intent(ACTION_HOT_CHANGED));
						}
						// Stops only if startId is the latest start; a later onStartCommand keeps
						// the service for its own request.
						stopSelf(startId);
					}
				});
			}
		});
		// A killed service is not restarted, so requests still queued are dropped.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdown lets tasks already queued run but takes no new ones.
		worker.shutdown();
		super.onDestroy();
	}

	/**
	 * Stores each city of the server's hot list with its priority; true when the list was read.
	 */
	private boolean updateHotCities() throws Exception {
		String rsp = HttpRetriever.retrieve(MAjaxParams.weatherUrl + "hotcity.do");
		if (rsp == null) {
			return false;
		}
		// A missing "result" throws, so no broadcast is sent; id and city are required, the rest
		// default to "" and priority 0, and entries inserted before a failing one stay stored.
		JSONArray result = new JSONObject(rsp).getJSONArray("result");
		DBHelper db = DBHelper.getInstance(this);
		for (int i = 0; i < result.length(); i++) {
			JSONObject c = result.getJSONObject(i);
			db.insertHotCity(c.getString("id"), c.getString("city"), c.optString("countryId"),
					c.optString("country"), c.optInt("priority", 0));
		}
		return true;
	}

	private void uploadCity(City city) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", city.id));
		params.add(new BasicNameValuePair("city", city.city));
		params.add(new BasicNameValuePair("countryId", city.countryId));
		params.add(new BasicNameValuePair("country", city.country));
		// The server's answer is only logged.
		Log.i(TAG, "cityupload " + HttpRetriever.postData(MAjaxParams.weatherUrl + "cityupload.do", params));
	}

	private void uploadSuggest(String content) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A missing IMEI is sent as an empty string.
		params.add(new BasicNameValuePair("imei1", nonNull(Utils.getImei1())));
		params.add(new BasicNameValuePair("imei2", nonNull(Utils.getImei2())));
		params.add(new BasicNameValuePair("content", content));
		Log.i(TAG, "suggest " + HttpRetriever.postData(MAjaxParams.weatherUrl + "suggest.do", params));
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
