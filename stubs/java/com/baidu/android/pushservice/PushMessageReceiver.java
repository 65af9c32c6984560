/*
 * Stand-in for com.baidu.android.pushservice.PushMessageReceiver (Baidu push SDK): the base of the
 * app's push receiver. A broadcast with action ACTION_MESSAGE
 * ("com.baidu.android.pushservice.action.MESSAGE") carrying the message text in the extra
 * EXTRA_MESSAGE_STRING ("message_string") and, optionally, custom content in EXTRA_CUSTOM_CONTENT
 * ("custom_content") is handed to onMessage. Register the subclass in the manifest with an
 * intent-filter for ACTION_MESSAGE.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String EXTRA_MESSAGE_STRING = "message_string";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
			String message = intent.getStringExtra(EXTRA_MESSAGE_STRING);
			if (message != null) {
				onMessage(context, message, intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
			}
		}
	}

	/** A delivered push message (its text) with its custom content, or null when none came. */
	public abstract void onMessage(Context context, String message, String customContentString);
}
