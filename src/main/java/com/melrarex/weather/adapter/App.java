/*
 * Mutable bean describing one app entry: its download URL, logo path, version code and version
 * name, sort number, display name, package name and recommendation text. Every field starts as an
 * empty string rather than null, and each getter and setter reads or writes exactly one field with
 * no validation or conversion.
 */
package com.melrarex.weather.adapter;

public class App {	

	/**
	 * Download address of the app; like the other fields it defaults to "" and is never null
	 * unless a caller sets null.
	 */
	private String AppUrl = "";
	/**
	 * 图标路径
	 */
	private String AppLogoPath = "";
	
	/**
	 * 版本号
	 */
	private String AppVersionCode = "";
	
	/**
	 * 版本号名称
	 */
	private String AppVersion = "";
	
	/**
	 * app排序号
	 */
	private String AppNumber = "";
	
	/**
	 *  名称
	 */
	private String AppName = "";
	
	/**
	 * 包名
	 */
	private String AppPackageName = "";
	
	/**
	 * 推荐语
	 */
	private String RecommendDescription = "";
	

	public String getAppUrl() {
		return AppUrl;
	}

	/**
	 * Setters store the argument as given, so passing null replaces the "" default and later
	 * getters return null.
	 */
	public void setAppUrl(String AppUrl) {
		this.AppUrl = AppUrl;
	}
	public String getAppLogoPath() {
		return AppLogoPath;
	}

	public void setAppLogoPath(String AppLogoPath) {
		this.AppLogoPath = AppLogoPath;
	}

	/**
	 * Version code is kept as text, so any numeric comparison must parse it first.
	 */
	public String getAppVersionCode() {
		return AppVersionCode;
	}

	public void setAppVersionCode(String AppVersionCode) {
		this.AppVersionCode = AppVersionCode;
	}

	public String getAppVersion() {
		return AppVersion;
	}

	public void setAppVersion(String AppVersion) {
		this.AppVersion = AppVersion;
	}
	/**
	 * Sort number is a string, so sorting on it directly orders "10" before "9".
	 */
	public String getAppNumber() {
		return AppNumber;
	}

	public void setAppNumber(String AppNumber) {
		this.AppNumber = AppNumber;
	}
	
	public String getAppName() {
		return AppName;
	}

	public void setAppName(String AppName) {
		this.AppName = AppName;
	}

	public String getAppPackageName() {
		return AppPackageName;
	}

	public void setAppPackageName(String AppPackageName) {
		this.AppPackageName = AppPackageName;
	}

	public String getRecommendDescription() {
		return RecommendDescription;
	}

	public void setRecommendDescription(String RecommendDescription) {
		this.RecommendDescription = RecommendDescription;
	}


}
