/*
 * Builds requests to the app server and sends them as HTTP GETs. Each public method creates an
 * MAjaxParams, which chooses the URL and adds the fields every request shares, then puts its own
 * query fields and passes both to get. The response comes back only through the given callback.
 */
package com.melrarex.weather.http;

import com.melrarex.weather.util.AbLog;

import net.tsz.afinal.FinalHttp;

public class ApiSet {

	@SuppressWarnings("unused")
	private static void post(MAjaxParams params, MAjaxCallBack callBack) {
		AbLog.v("post#" + params.toString());
		FinalHttp fh = new FinalHttp();
		fh.post(params.getUrl(), params, callBack);
	}

	/**
	 * 以GET方式发送请求。
	 * @param params
	 * @param callBack
	 */
	private static void get(MAjaxParams params, MAjaxCallBack callBack){
		// A new FinalHttp client is made for every call, so no client state carries over between
		// requests.
		AbLog.v("post#" + params.toString());
		FinalHttp fh = new FinalHttp();
		fh.get(params.getUrl(), params, callBack);
	}

	/**
	 * 查询AppList。
	 * @param country
	 * @param callBack
	 */
	public static void request(String country,MAjaxCallBack callBack) {
		MAjaxParams p = new MAjaxParams("getWonderfulApps");
		p.put("CountryCode", country);
		get(p, callBack);
	}

	/**
	 * 获取推荐软件下载地址。
	 * @param country
	 * @param appNumber
	 * @param callBack
	 */
	public static void requestAppUrl(String country,String appNumber,MAjaxCallBack callBack) {
		MAjaxParams p = new MAjaxParams("downLoadApp");
		p.put("Country", country);
		p.put("AppNumber", appNumber);
		p.put("DownloadSource", "3");
		get(p, callBack);
	}

	/**
	 * 获取用户提出来的建议。
	 * @param imei1
	 * @param imei2
	 * @param callBack
	 */
	public static void suggestlist(String imei1, String imei2, MAjaxCallBack callBack){
		// The true flag appends "suggestlist.do" to weatherUrl instead of sending it as an
		// actionId field.
		MAjaxParams p = new MAjaxParams("suggestlist.do", true);
		p.put("imei1", imei1);
		p.put("imei2", imei2);
		p.put("AppName", "StarWeather");
		p.put("PageNo", "1");
		// With page one and a page size of 1000, one call fetches at most the first 1000
		// suggestions.
		p.put("PageSize", "1000");
		get(p, callBack);
	}

}
