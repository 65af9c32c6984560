/*
 * Configuration screen opened when the widget is placed. It confirms placement at once if any city
 * exists; otherwise it loads the city list off the main thread and sends the user to
 * AddCityActivity when online. Confirming returns the widget id with RESULT_OK, and any other exit
 * leaves the preset RESULT_CANCELED.
 */
package com.melrarex.weather.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melrarex.weather.AddCityActivity;
import com.melrarex.weather.R;
import com.melrarex.weather.WeatherApplication;
import com.melrarex.weather.util.Utils;

public class WidgetConfigure extends Activity {

	private static final String TAG = "WidgetConfigure";
	/**
	 * Read once in onCreate and used both by the background task and by the toast.
	 */
	private boolean isNetAvailable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		isNetAvailable = Utils.isConnectivityAvailable(this);
		// Set first, so backing out or finishing early leaves the widget unplaced.
		setResult(RESULT_CANCELED);
		// A zero size here may only mean the list is not loaded yet, so it is checked again after
		// init.
		int size = WeatherApplication.getInstance().getAllCitys().size();
		if (size <= 0) {
			WeatherApplication.getInstance().executeTask(new Runnable() {

				@Override
				public void run() {
					WeatherApplication.init();
					if (WeatherApplication.getInstance().getAllCitys().size() <= 0) {

						if (isNetAvailable) {
							Intent intent = new Intent(WidgetConfigure.this,
									AddCityActivity.class);
							intent.putExtra("startBy", TAG);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivityForResult(intent, 0);
						} else {
							// Offline with no city, the screen closes with RESULT_CANCELED still
							// set.
							finish();
						}
					} else {
						addWidget();
					}
				}
			});
			// Shown on the calling thread at once, without waiting for the background check.
			if (!isNetAvailable) {
				Toast.makeText(this, R.string.network_not_available,
						Toast.LENGTH_LONG).show();
			}
		} else {
			addWidget();
		}
	}

	private void addWidget() {
		Bundle extras = getIntent().getExtras();
		// A launch without extras has no widget id to return, so it fails instead of confirming.
		if (extras == null)
			throw new IllegalStateException("Intent extras are null");
		// A missing id defaults to INVALID_APPWIDGET_ID rather than failing.
		int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// Only a successful city add confirms the widget and starts the update service.
		if (resultCode == RESULT_OK) {

			Bundle extras = this.getIntent().getExtras();
			if (extras == null)
				throw new IllegalStateException("Intent extras are null");
			int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);

			Intent intent = new Intent(this, WeatherUpdateService.class);
			this.startService(intent);
		}
		// Finishes in every case, so a cancelled city add leaves RESULT_CANCELED.
		this.finish();
	}

}
