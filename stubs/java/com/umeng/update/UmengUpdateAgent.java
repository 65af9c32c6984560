/*
 * Stand-in for com.umeng.update.UmengUpdateAgent (Umeng update SDK): update(Context) checks a
 * channel that has no newer release, so it finds no update and shows nothing. (The app's own
 * update check is in its settings screen.)
 */
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {

	public static void update(Context context) {
		Log.i("UmengUpdateAgent", "update check: no update");
	}
}
