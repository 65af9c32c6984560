/*
 * Screen, dialog and bitmap helpers shared by the activities, fragments and widget service.
 */
package com.melrarex.weather.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class SystemUtils {

	/**
	 * A dialog in the given style showing the given layout; callers fill its dialogText view.
	 */
	public static Dialog getCustomDialog(Context context, int style, int layout) {
		Dialog dialog = new Dialog(context, style);
		dialog.setContentView(layout);
		return dialog;
	}

	/**
	 * Decodes a raw image resource with 16-bit colour to keep the large backgrounds small.
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
