/*
 * Base of the app's screens: a support FragmentActivity with helpers over the platform action bar
 * (back key, title, a clickable view at its right) and the field activity, this screen itself.
 */
package com.melrarex.weather;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import hwdroid.widget.ActionBar.ActionBarView;

public class BaseActivity extends FragmentActivity {

	protected BaseActivity activity;

	private ActionBarView.OnRightWidgetItemClick rightWidgetClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
	}

	/**
	 * Shows the action bar's home-as-up arrow; a click on it arrives as android.R.id.home.
	 */
	public void showBackKey(boolean show) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(show);
			actionBar.setHomeButtonEnabled(show);
		}
	}

	public void setTitle2(String title) {
		setTitle(title);
	}

	public void setActivityContentView(int layoutResID) {
		setContentView(layoutResID);
	}

	/**
	 * Puts the view at the right of the action bar; a click on it calls the listener given to
	 * setRightWidgetClickListener.
	 */
	public void setRightWidgetView(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rightWidgetClickListener != null) {
					rightWidgetClickListener.onRightWidgetItemClick();
				}
			}
		});
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		}
	}

	public void setRightWidgetClickListener(ActionBarView.OnRightWidgetItemClick listener) {
		rightWidgetClickListener = listener;
	}
}
