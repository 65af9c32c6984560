/*
 * Wraps one private SharedPreferences store with typed getters and setters for the last shown
 * city, display index, weather condition, widget refresh flag, widget time and day state, plus
 * generic key access. Every setter writes a single key with commit(), which writes synchronously
 * and returns whether the write succeeded. Every getter supplies its own default when the key is
 * absent, so callers never see a missing-key error.
 */
package com.melrarex.weather.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {

	/**
	 * Name of the private preferences file that all getters and setters here read and write;
	 * getDefaultPrefs returns a different, app-wide default store.
	 */
	public final static String PREF_NAME = "lavaweather";
	public final static String LAST_CITY_ID = "city_id";
	public final static String LAST_COUNTRY_NAME = "country_name";
	public final static String LAST_CITY_NAME = "city_name";
	public final static String LAST_TXT_INDEX = "last_txt_id";
	public final static String USE_METRIC = "metric";
	public final static String LAST_CONDITION = "last_condition";
	public final static String LAST_WIDGET_TIME = "last_widget_time";
	public final static String WIDGET_NEED_REFRESH = "widget_need_refresh";
	public final static String LAST_ISDAY = "last_isday";
	public final static String IS_INIT_KEY = "is_init";
	public final static String LAST_NETWORK_STATUS="last_network";
	public final static String LAST_UPDATE_CITY="last_update_city";
	
	
	/**
	 * Looked up again on each call, in MODE_PRIVATE so only this app can read it.
	 */
	public static SharedPreferences getPrefs(Context context){
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	
	public static SharedPreferences getDefaultPrefs(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Returns null until setLastCityID has stored a value; the city and country name getters
	 * behave the same way.
	 */
	public static String getLastCityID(Context context){
		return getPrefs(context).getString(LAST_CITY_ID, null);
	}
	
	public static boolean setLastCityID(Context context,String id){
		return getPrefs(context).edit().putString(LAST_CITY_ID, id).commit();
	}
	
	public static boolean setLastCityName(Context context,String name){
		return getPrefs(context).edit().putString(LAST_CITY_NAME, name).commit();
	}
	
	public static String getLastCityName(Context context){
		return getPrefs(context).getString(LAST_CITY_NAME, null);
	}
	
	public static String getLastCountryName(Context context){
		return getPrefs(context).getString(LAST_COUNTRY_NAME, null);
	}
	
	public static boolean setLastCountryName(Context context,String countryName){
		return getPrefs(context).edit().putString(LAST_COUNTRY_NAME, countryName).commit();
	}
	
	public static boolean setLastShowIndex(Context context,int index){
		return getPrefs(context).edit().putInt(LAST_TXT_INDEX, index).commit();
	}
	
	/**
	 * Reads 0 when no index has been saved yet.
	 */
	public static int getLastShowIndex(Context context){
		return getPrefs(context).getInt(LAST_TXT_INDEX, 0);
	}
	
	/**
	 * Defaults to true; in this class only setBoolean with the USE_METRIC key can change it.
	 */
	public static boolean isMetric(Context context) {
		return getPrefs(context).getBoolean(USE_METRIC, true);
	}
	
	public static int getLastCondition(Context context){
		return getPrefs(context).getInt(LAST_CONDITION, 0);
	}
	
	public static boolean setLastCondition(Context context,int condition){
		return getPrefs(context).edit().putInt(LAST_CONDITION, condition).commit();
	}
	
	public static boolean setNeedUpdate(Context context, boolean needUpdate) {
		return getPrefs(context).edit().putBoolean(WIDGET_NEED_REFRESH, needUpdate)
				.commit();
	}

	public static boolean isNeedUpdate(Context context) {
		return getPrefs(context).getBoolean(WIDGET_NEED_REFRESH, false);
	}
	
	/**
	 * Reads 0 until setLastTime has stored a time.
	 */
	public static long getLastTime(Context context){
		return getPrefs(context).getLong(LAST_WIDGET_TIME, 0);
	}
	
	public static boolean setLastTime(Context context,long time){
		return getPrefs(context).edit().putLong(LAST_WIDGET_TIME, time).commit();
	}
	
	public static boolean setBoolean(Context context,String key,boolean value){
		return getPrefs(context).edit().putBoolean(key, value).commit();
    }
	/**
	 * Unlike the named boolean getters, a missing key here reads as true, so a flag such as
	 * "showcase" is on until something stores false for it.
	 */
	public static boolean getBoolean(Context context,String key){
		return getPrefs(context).getBoolean(key, true);
    }
	
	/**
	 * A missing key yields an empty string, not the null that getLastCityName returns.
	 */
	public static String getString(Context context,String key){
		return getPrefs(context).getString(key,"");
	}
	
	public static boolean setString(Context context,String key,String value){
		return getPrefs(context).edit().putString(key, value).commit();
	}
	public static boolean setLastIsDay(Context ctx, boolean isday) {
		return getPrefs(ctx).edit().putBoolean(LAST_ISDAY, isday).commit();
	}
	/**
	 * Reads false until setLastIsDay has run.
	 */
	public static boolean getLastIsDay(Context ctx) {
		return getPrefs(ctx).getBoolean(LAST_ISDAY, false);
	}
}
