/*
 * Receives the push service's messages. A message whose text PushMessage.getMessage parses is
 * handed to the widget as ACTION_PUSH_MESSAGE with the PushMessage in the "message" extra; the
 * widget stores it and shows its title.
 */
package com.baidu.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.melrarex.weather.widget.WeatherWidget4x4;

public class WeatherPushReceiver extends PushMessageReceiver {

	private static final String TAG = "WeatherPushReceiver";

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		Log.i(TAG, "onMessage " + message);
		PushMessage msg = PushMessage.getMessage(message);
		if (msg == null) {
			return;
		}
		Intent intent = new Intent(WeatherWidget4x4.ACTION_PUSH_MESSAGE);
		intent.setClass(context, WeatherWidget4x4.class);
		intent.putExtra("message", msg);
		context.sendBroadcast(intent);
	}
}
