/*
 * Turns a provider's DayForecast into what the screens and the widget show: display texts, the
 * condition icon and the parts of the date.
 */
package com.melrarex.weather.engine;

import android.content.Context;

import com.melrarex.weather.engine.WeatherInfo.DayForecast;

public interface WeatherResProvider {
	/**
	 * A copy of day with the wind direction as a compass word, the wind rank as text, the wind
	 * speed with its unit, the humidity in percent and the range as "low°~high°". Temperature,
	 * high and low stay plain numbers, because WeatherFragment parses them.
	 */
	public DayForecast getPreFixedWeatherInfo(Context context, DayForecast day);

	/**
	 * Drawable of a condition code's group; an unknown code gives the "not available" icon.
	 * @param isDay not used (the icons are the same by day and night); callers pass null
	 */
	public int getWeatherIconResId(Context context, String code, Boolean isDay);

	/** Short weekday of the day's date, in the context's language. */
	public String getWeek(DayForecast day, Context context);

	/** Day of the month, "dd". */
	public String getDay(DayForecast day);

	/** Month number, "MM". */
	public String getMonth(DayForecast day);
}
