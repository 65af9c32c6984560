/*
 * Logging front end over android.util.Log that one static switch can silence. Messages go out at
 * verbose, error, info or warning level. The tag is either an explicit string, the shared default
 * tag, or the simple class name of a Context. A last helper dumps an object's fields by
 * reflection.
 */
package com.melrarex.weather.util;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * 是一个操作日志对象的工具类.
 */
public class AbLog {

	/**
	 * When false, every method here returns without logging; it is public, so it can be changed at
	 * run time.
	 */
	public static boolean log = true;
	public static String tag = "ELog";

	public static void v(String tag, String msg) {
		if (log)
			Log.v(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (log)
			Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (log)
			Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (log)
			Log.w(tag, msg);
	}

	public static void v(String msg) {
		if (log)
			Log.v(tag, msg);
	}

	public static void e(String msg) {
		if (log)
			Log.e(tag, msg);
	}

	public static void i(String msg) {
		if (log)
			Log.i(tag, msg);
	}

	public static void w(String msg) {
		if (log)
			Log.w(tag, msg);
	}
	
	/**
	 * The tag is the runtime class's simple name, so a subclass logs under its own name.
	 */
	public static void v(Context context,String msg) {
		if (log)
			Log.v(context.getClass().getSimpleName(), msg);
	}

	public static void e(Context context,String msg) {
		if (log)
			Log.e(context.getClass().getSimpleName(), msg);
	}

	public static void i(Context context,String msg) {
		if (log)
			Log.i(context.getClass().getSimpleName(), msg);
	}

	public static void w(Context context,String msg) {
		if (log)
			Log.w(context.getClass().getSimpleName(), msg);
	}
	
	/**
	 * 以java反射的方式 打印日志. used to debug.
	 */
	public static void v(Object obj) {
		try {
			// The fields are still read when logging is off, because only the inner AbLog.v calls
			// check the switch. A null obj throws here and is caught below.
			Class<?> c = obj.getClass();
			// Only fields declared by the object's own class are listed, static ones included;
			// inherited fields are not.
			Field[] flds = c.getDeclaredFields();
			if (flds != null) {
				for (int i = 0; i < flds.length; i++) {
					Field f = flds[i];
					f.setAccessible(true);
					Object value = f.get(obj);
					AbLog.v("Field#key:" + f.getName());
					// For a null value only the field name is logged.
					if (value != null) {
						AbLog.v("Field#vaule:" + value.toString());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
