/*
 * Request parameters that also carry their target URL. Each constructor first fixes the URL and
 * then adds two fields that go with every request. With the one-argument form or a false flag, all
 * actions share one servlet URL and the action name is sent as an actionId field. With a true
 * flag, the action name is appended to weatherUrl as a path and no actionId field is sent.
 */
package com.melrarex.weather.http;

import com.melrarex.weather.WeatherApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

import net.tsz.afinal.http.AjaxParams;

import org.apache.http.HttpEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 网络请求参数
 */
@SuppressWarnings("serial")
public class MAjaxParams extends AjaxParams {

	public static final String rootUrl = "http://apps.example:8080/judp2.0/";
	public static final String weatherUrl = "http://forecast.example:8080/SoftwareUpdateServer/weather/";
	public static final String SERVER_SERVLET = "judpServlet";
	
	/**
	 * Set only by the constructors through setUrl, and returned unchanged by getUrl.
	 */
	private String url;
	
	public MAjaxParams(String actionId) {
		super();
		setUrl(actionId, false);
		putBaseParams();
	}
	
	public MAjaxParams(String actionId,boolean ajaxWay) {
		super();
		setUrl(actionId, ajaxWay);
		putBaseParams();
	}
	
	private void putBaseParams(){
		put("operationType", "action");
		// The device number is read from WeatherApplication.IMEI when the params are built, so a
		// later change to that field does not reach this instance.
		put("DevicesNumber", WeatherApplication.IMEI);
	}
	
	private void setUrl(String actionId, boolean ajax){
		if (ajax){
			// Example: actionId "suggestlist.do" gives weatherUrl followed by "suggestlist.do".
			url =  weatherUrl + actionId;
		}else {
			url =  rootUrl + SERVER_SERVLET;
			// Example: "downLoadApp" gives rootUrl plus "judpServlet", with actionId=downLoadApp
			// among the query fields.
			put("actionId", actionId);
		}
	}
	
	public String getUrl() {
		return url;
	}

	/* (non-Javadoc)
	 * @see net.tsz.afinal.http.AjaxParams#put(java.lang.String, java.lang.String)
	 */
	@Override
	public void put(String key, String value) {
		// This and the overrides below only pass straight through to AjaxParams and change none of
		// its behavior.
		super.put(key, value);
	}
	/* (non-Javadoc)
	 * @see net.tsz.afinal.http.AjaxParams#put(java.lang.String, java.io.File)
	 */
	@Override
	public void put(String key, File value) throws FileNotFoundException {
		super.put(key, value);
	}
	/* (non-Javadoc)
	 * @see net.tsz.afinal.http.AjaxParams#put(java.lang.String, java.io.InputStream)
	 */
	@Override
	public void put(String key, InputStream value) {
		super.put(key, value);
	}
	/* (non-Javadoc)
	 * @see net.tsz.afinal.http.AjaxParams#put(java.lang.String, java.io.InputStream, java.lang.String)
	 */
	@Override
	public void put(String key, InputStream value, String fileName) {
		super.put(key, value, fileName);
	}
	/* (non-Javadoc)
	 * @see net.tsz.afinal.http.AjaxParams#put(java.lang.String, java.io.InputStream, java.lang.String, java.lang.String)
	 */
	@Override
	public void put(String key, InputStream value, String fileName,
			String contentType) {
		super.put(key, value, fileName, contentType);
	}
	/* (non-Javadoc)
	 * @see net.tsz.afinal.http.AjaxParams#remove(java.lang.String)
	 */
	@Override
	public void remove(String key) {
		super.remove(key); 
	}
	@Override
	public String toString() {
		return super.toString();
	}
	@Override
	public HttpEntity getEntity() {
		return super.getEntity();
	}
	@Override
	protected List<BasicNameValuePair> getParamsList() {
		return super.getParamsList();
	}
	@Override
	public String getParamString() {
		return super.getParamString();
	}
	
}
