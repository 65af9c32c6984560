/*
 * Static shortcuts that fetch a color, drawable, bitmap or string from the resources of a given
 * Context, plus one that wraps a path in a File.
 */
package com.melrarex.weather.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class EGetResources {

	/**
	 * 获取颜色值。
	 * @param color_id
	 * @param context
	 * @return
	 */
	public static int getColor(int color_id,Context context){
		return context.getResources().getColor(color_id);
	}
	
	/**
	 * 获取drawable对象。
	 * @param drawable_id
	 * @param context
	 * @return
	 */
	public static Drawable getDrawableById(int drawable_id,Context context){
		return context.getResources().getDrawable(drawable_id);
	}
	
	/**
	 * 获取Bitmap对象。
	 * @param bitmap_id
	 * @param context
	 * @return
	 */
	public static Bitmap getBitmapById(int bitmap_id,Context context){
		// The resource is opened as a raw stream and decoded without options, so the bitmap is not
		// scaled for screen density. BitmapFactory returns null if the data cannot be decoded.
		InputStream is = context.getResources().openRawResource(bitmap_id);  
	    Bitmap bitmap = BitmapFactory.decodeStream(is);
	    try {
	    	is.close();
	    } catch (IOException e) {
	    }
	    
	    return bitmap;
	}
	
	
	/**
	 * 根据路径，获取一个文件夹或者文件。
	 * @param path
	 * @param context
	 * @return
	 */
	public static File getFileByPath(String path,Context context){
		// The context is not used, and nothing on disk is checked or created, so the File may name
		// a path that does not exist.
		return new File(path);
	}
	
	public static String getString(Context context, int resid) {
		return context.getResources().getString(resid);
	}
	
}
