/*
 * Toast shortcut.
 */
package com.melrarex.weather.util;

import android.content.Context;
import android.widget.Toast;

public class T {

	/**
	 * Shows the string resource as a short toast with the given context.
	 */
	public static void showShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
