/*
 * String callback for afinal requests that logs each outcome; subclasses override the steps they
 * handle and call super.
 */
package com.melrarex.weather.http;

import com.melrarex.weather.util.AbLog;

import net.tsz.afinal.http.AjaxCallBack;

public class BaseAjaxCallBack extends AjaxCallBack<String> {

	public BaseAjaxCallBack() {
		super();
	}

	@Override
	public void onSuccess(String t) {
		AbLog.v("onSuccess#" + t);
	}

	@Override
	public void onFailure(Throwable t, int errorNo, String strMsg) {
		AbLog.e("onFailure#" + errorNo + " " + strMsg);
	}
}
