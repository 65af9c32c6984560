/*
 * Shows the splash screen, starts the weather update service and push registration, then after a
 * short delay loads the city list. It routes to AddCityActivity when no city is saved and to
 * MainActivity otherwise. The delayed task runs again until onResume clears mDelayedgo and does nothing
 * if back was pressed. It also starts CityUpdateService at most once a day, recording the time in
 * WeatherApplication.
 */
package com.melrarex.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.baidu.push.Utils;
import com.melrarex.weather.engine.WeatherProvider;
import com.melrarex.weather.widget.WeatherUpdateService;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

public class WelcomeActivity extends Activity {

	/**
	 * Milliseconds before the posted startup task runs.
	 */
	private long mDelayed = 800;
	/**
	 * Cleared in onResume; the startup task is posted again until it is cleared.
	 */
	private boolean mDelayedgo = true;
	/**
	 * Set by onBackPressed and cleared by onResume; while it is set the startup task neither
	 * navigates nor finishes.
	 */
	private boolean userWantExit = false;

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UmengUpdateAgent.update(this);
		setContentView(R.layout.welcome_activity);
		// get weather update service start
		Intent intent = new Intent(this, WeatherUpdateService.class);
		startService(intent);
		PushManager.startWork(getApplicationContext(), 0,
				Utils.getMetaValue(this, "api_key"));
		PushManager.enableLbs(this);

		mHandler.postDelayed(new Runnable() {
			public void run() {
				// Runs again 100 ms later until onResume has cleared the flag; the main thread is
				// not held, so onResume can run.
				if (mDelayedgo) {
					mHandler.postDelayed(this, 100);
					return;
				}
				// Loads the cities synchronously on the handler's thread, so getAllCitys below
				// sees the loaded list.
				WeatherApplication.init();
				if (!userWantExit) {
					// Only warns when offline; navigation still goes ahead with whatever is
					// stored.
					if (!com.melrarex.weather.util.Utils.isConnectivityAvailable(WelcomeActivity.this)) {
						Toast.makeText(WelcomeActivity.this, R.string.network_not_available, Toast.LENGTH_LONG).show();
					}
					ArrayList<WeatherProvider.City> citys = WeatherApplication.getInstance().getAllCitys();
					// With no saved city the user is sent to add one, and startBy tells
					// AddCityActivity that it was opened from the welcome screen.
					if (citys.size() <= 0) {
						Intent intent = new Intent(WelcomeActivity.this, AddCityActivity.class);
						intent.putExtra("startBy", "Welcome");
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);

					} else {
						Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
					long currentTime = System.currentTimeMillis();
					// With the stored default of 0, the first launch
					// always starts the city update, and saving the time makes the next run wait
					// another day.
					if (currentTime - WeatherApplication.getInstance().getLastUpdateCityTime() > DateUtils.DAY_IN_MILLIS) {
						Intent intent = new Intent();
						intent.setAction("com.melrarex.weather.cityupdate");
						intent.setClass(WelcomeActivity.this, CityUpdateService.class);
						WelcomeActivity.this.startService(intent);
						WeatherApplication.getInstance().updateLastUpdateTime(currentTime);
					}
					finish();
				}
			}
		}, mDelayed);

	}
	@Override
	protected void onResume() {
		super.onResume();
		mDelayedgo = false;
		userWantExit = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
        userWantExit = true;
	}
}
