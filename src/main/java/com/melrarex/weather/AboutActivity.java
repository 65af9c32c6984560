/*
 * Shows an about screen whose text is the app name joined to the installed version name; the
 * action bar home button closes the screen.
 */
package com.melrarex.weather;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBackKey(true);
		setTitle2(getResources().getString(R.string.setting_about));
		setActivityContentView(R.layout.view_versions);
		findAndSetView();
	}

	private void findAndSetView() {
		TextView about_app_info = (TextView) findViewById(R.id.about_app_info);
		// 获取包管理器
		PackageManager packageManager = getPackageManager();
		try {
			// Flag 0 asks for basic package info, which is enough for versionName: an app name
			// "Weather" with version "1.2" displays as "Weather_V1.2". If the lookup fails, the
			// text view keeps its layout text.
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			String appVersionName = getResources().getString(R.string.app_name)
					+ "_V" + packageInfo.versionName;
			about_app_info.setText(appVersionName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
