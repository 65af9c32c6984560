/*
 * Stand-in for com.baidu.android.pushservice.PushManager (Baidu push SDK). startWork records that
 * push is started for the api key and enableLbs that location-based push is on (both in the
 * "pushservice" shared preferences). Messages then arrive as PushMessageReceiver.ACTION_MESSAGE
 * broadcasts to the app's PushMessageReceiver (there is no push cloud here; whoever plays the
 * push service sends that broadcast).
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PushManager {

	private static final String TAG = "PushManager";
	private static final String PREFS = "pushservice";

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i(TAG, "startWork loginType=" + loginType + " apiKey=" + apiKey);
		prefs(context).edit().putBoolean("started", true).putInt("login_type", loginType)
				.putString("api_key", apiKey).commit();
	}

	public static void enableLbs(Context context) {
		prefs(context).edit().putBoolean("lbs", true).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
