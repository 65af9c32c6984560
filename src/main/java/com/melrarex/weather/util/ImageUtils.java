/*
 * Bitmap helpers.
 */
package com.melrarex.weather.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class ImageUtils {

	/**
	 * Draws the drawable into a new bitmap whose longer side is size dp (in pixels for this
	 * context's density), keeping its aspect ratio.
	 */
	public static Bitmap resizeBitmap(Context context, Drawable drawable, int size) {
		int px = Math.max(1, Math.round(size * context.getResources().getDisplayMetrics().density));
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		if (w <= 0 || h <= 0) {
			w = h = px;
		}
		int width = w >= h ? px : Math.max(1, px * w / h);
		int height = h >= w ? px : Math.max(1, px * h / w);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}
