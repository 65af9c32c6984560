/*
 * Stand-in for com.baidu.frontia.FrontiaApplication (Baidu Frontia SDK): the Application base the
 * push SDK asks for. Nothing to set up here: a plain Application.
 */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
