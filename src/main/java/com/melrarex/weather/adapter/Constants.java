/*
 * Integer codes for weather conditions, plus a sentinel for an unconfigured value. Several
 * conditions are spread over more than one code: fog is 20 and 21, cloudy is 27 to 30 and 44,
 * sunny is 31 to 34, and thundershower is 4, 37, 38, 39 and 47. Code that maps a condition to an
 * icon or text must therefore test every code in its group. The codes are not contiguous and some
 * exceed 100, so they cannot index a small array directly.
 */
package com.melrarex.weather.adapter;

public class Constants {

	/*  标记没有配置
	 */
	public final static int NO_VALUE_FLAG = -999;
	
	/*  浮尘代码
	 */
	public final static int DUST = 22;

	/*  扬沙代码
	 */
	public final static int SAND = 200;

	/*  沙尘暴代码
	 */
	public final static int SANDSTORM = 19;

	/*  强沙尘暴代码
	 */
	public final static int STRONGSANDSTORM = 180;

	/*  扬沙代码
	 */
	public final static int BLOWING_SAND = 210;

	/*  雾代码
	 */
	public final static int FOGGY_20 = 20;

	/*  雾代码
	 */
	public final static int FOGGY_21 = 21;

	/*  霾代码
	 */
	public final static int HAZE = 24;


	/*  冻雨
	 */
	public final static int ICE_RAIN_8 = 8;
	/**
	 * Ice rain uses five codes in all: 8, 10, 17, 18 and 35, all covered by the comment above
	 * ICE_RAIN_8.
	 */
	public final static int ICE_RAIN_10 = 10;
	public final static int ICE_RAIN_17 = 17;
	public final static int ICE_RAIN_18 = 18;
	public final static int ICE_RAIN_35 = 35;

	/*  强风暴代码
	 */
	public final static int SEVERE_STORM_0 = 0;
	/**
	 * Severe storm covers codes 0 and 2, so a zero code is a real condition, not "unset";
	 * NO_VALUE_FLAG plays that role.
	 */
	public final static int SEVERE_STORM_2 = 2;

	/*  雨夹雪代码
	 */
	public final static int SLEET_5 = 5;
	/**
	 * Sleet spans codes 5, 6 and 7.
	 */
	public final static int SLEET_6 = 6;
	public final static int SLEET_7 = 7;

	/*  雷阵雨代码
	 */
	public final static int THUNDERSHOWER_4 = 4;

	/*  小雨代码
	 */
	public final static int LIGHT_RAIN = 9;

	/*  风暴代码
	 */
	public final static int STORM = 1;

	/*  阵雨代码
	 */
	public final static int SHOWER = 11;

	/*  阴代码
	 */
	public final static int OVERCAST_26 = 26;

	/*  多云代码
	 */
	public final static int CLOUDY_27 = 27;

	/*  多云代码
	 */
	public final static int CLOUDY_28 = 28;

	/*  多云代码
	 */
	public final static int CLOUDY_29 = 29;

	/*  多云代码
	 */
	public final static int CLOUDY_30 = 30;

	/*  多云代码
	 */
	public final static int CLOUDY_44 = 44;

	/*  晴代码
	 */
	public final static int SUNNY_31 = 31;

	/*  阵雪代码
	 */
	public final static int SNOW_SHOWER_13 = 13;

	/*  阵雪代码
	 */
	public final static int SNOW_SHOWER_14 = 14;

	/*  中雪代码
	 */
	public final static int MODERATE_SNOW = 16;

	/*  暴雪代码
	 */
	public final static int SNOWSTORM_15 = 15;


	/*  雷阵雨
	 */
	public final static int THUNDERSHOWER_37 = 37;

	/*  雷阵雨
	 */
	public final static int THUNDERSHOWER_38 = 38;

	/*  雷阵雨
	 */
	public final static int THUNDERSHOWER_39 = 39;

	/*  大雨
	 */
	public final static int HEAVY_RAIN = 40;

	/*  中雨
	 */
	public final static int MODERATE_RAIN = 45;

	/*  大雪
	 */
	public final static int HEAVY_SNOW = 42;

	/*  小雪
	 */
	public final static int LIGHT_SNOW_41 = 41;

	/*  暴雪
	 */
	public final static int SNOWSTORM_43 = 43;

	/*  小雪
	 */
	public final static int LIGHT_SNOW_46 = 46;

	/*  雷阵雨
	 */
	public final static int THUNDERSHOWER_47 = 47;

	/*  晴
	 */
	public final static int SUNNY_32 = 32;

	/*  晴
	 */
	public final static int SUNNY_33 = 33;

	/*  晴
	 */
	public final static int SUNNY_34 = 34;
}
