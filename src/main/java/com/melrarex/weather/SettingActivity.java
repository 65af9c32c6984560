/*
 * Shows SettingFragment as the whole content view. It also defines the status codes
 * DownloadService sends through its messenger.
 */
package com.melrarex.weather;

import android.app.FragmentTransaction;
import android.os.Bundle;

import com.melrarex.weather.fragment.SettingFragment;

public class SettingActivity extends BaseActivity {

	/**
	 * With UPDATE_PROGRESS, arg1 holds the percent. With DOWNLOAD_STOPPED, arg1 holds the stop
	 * reason.
	 */
	public static final int UPDATE_PROGRESS = 1;
	public static final int DOWNLOAD_STOPPED = 2;
	public static final int DOWNLOAD_COMPLETED = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		showBackKey(true);
		setTitle2(getResources().getString(R.string.setting));
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, new SettingFragment());
		ft.commit();
	}

}
