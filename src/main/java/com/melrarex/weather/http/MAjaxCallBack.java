/*
 * Callback type for every ApiSet request; it adds nothing to BaseAjaxCallBack.
 */
package com.melrarex.weather.http;

/**
 * HTTP请求返回结果Callback
 */
public class MAjaxCallBack extends BaseAjaxCallBack {

	public MAjaxCallBack() {
		super();
	}
}
