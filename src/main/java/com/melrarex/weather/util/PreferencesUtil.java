/*
 * Boolean flags in the app's default shared preferences, the store the settings screen's
 * preferences (such as checkbox_preference) also write to.
 */
package com.melrarex.weather.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesUtil {

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}
}
