/*
 * WeatherResProvider for the days RemoteWeatherProvider parses. Icon groups follow adapter.Constants
 * and WeatherIconUtils: sunny 31-34; cloudy 26-30, 44; rain 1, 8-11, 17, 18, 35, 40, 45; thunder
 * and severe storm 0, 2, 4, 37-39, 47; snow and sleet 5-7, 13-16, 41-43, 46; fog, haze, dust and
 * sand 19-22, 24, 180, 200, 210; anything else "not available".
 */
package com.melrarex.weather.engine;

import android.content.Context;

import com.melrarex.weather.R;
import com.melrarex.weather.engine.WeatherInfo.DayForecast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * getPreFixedWeatherInfo builds a display copy from the raw day and leaves the original untouched.
 * The numeric checks go through toNumber and toInt, which return null instead of throwing. A field
 * that isn't numeric therefore becomes "N/A" or "". The date helpers share format, which parses
 * the day's English date and reprints it in the asked pattern.
 */
public class RemoteWeatherResProvider implements WeatherResProvider {
	private static final String NA = "N/A";

	@Override
	public DayForecast getPreFixedWeatherInfo(Context context, DayForecast day) {
		// Fields not reassigned below keep the raw values of the original.
		DayForecast copy = new DayForecast(day);
		// Any unit other than "f", "N/A" included, counts as metric.
		boolean metric = !"f".equals(day.unit);
		Double degrees = toNumber(day.windDirection);
		if (degrees != null) {
			String[] words = context.getResources().getStringArray(R.array.engine_wind_directions);
			// 8 sectors of 45 degrees centred on north: 350 and 10 both read "north".
			int sector = (int) Math.round((((degrees % 360) + 360) % 360) / 45.0) % 8;
			copy.windDirection = words[sector];
		}
		Integer rank = toInt(day.windRank);
		// A non-integer rank such as "N/A" shows nothing rather than a rank text.
		copy.windRank = rank == null ? "" : context.getString(R.string.engine_wind_rank, rank);
		copy.windSpeed = toNumber(day.windSpeed) == null ? NA
				: day.windSpeed.trim() + (metric ? " km/h" : " mph");
		copy.humidity = toNumber(day.humidity) == null ? NA : day.humidity.trim() + "%";
		// Both ends must be integers; a low of "21.5" makes the whole range "N/A".
		copy.tempRange = toInt(day.tempLow) == null || toInt(day.tempHigh) == null ? NA
				: day.tempLow.trim() + "°~" + day.tempHigh.trim() + "°";
		return copy;
	}

	@Override
	public int getWeatherIconResId(Context context, String code, Boolean isDay) {
		Integer c = toInt(code);
		if (c == null) {
			// Non-numeric codes such as "N/A" get the "not available" icon.
			return R.drawable.weather_icon_na;
		}
		switch (c) {
		case 31: case 32: case 33: case 34:
			return R.drawable.weather_icon_sunny;
		case 26: case 27: case 28: case 29: case 30: case 44:
			return R.drawable.weather_icon_cloudy;
		case 1: case 8: case 9: case 10: case 11: case 17: case 18: case 35: case 40: case 45:
			return R.drawable.weather_icon_rain;
		case 0: case 2: case 4: case 37: case 38: case 39: case 47:
			return R.drawable.weather_icon_thunder;
		case 5: case 6: case 7: case 13: case 14: case 15: case 16: case 41: case 42: case 43: case 46:
			return R.drawable.weather_icon_snow;
		case 19: case 20: case 21: case 22: case 24: case 180: case 200: case 210:
			return R.drawable.weather_icon_fog;
		default:
			return R.drawable.weather_icon_na;
		}
	}

	@Override
	public String getWeek(DayForecast day, Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		// Uses the configuration's locale for the weekday name, falling back to the default
		// locale.
		return format(day, new SimpleDateFormat("EEE", locale == null ? Locale.getDefault() : locale));
	}

	@Override
	public String getDay(DayForecast day) {
		return format(day, new SimpleDateFormat("dd", Locale.ENGLISH));
	}

	@Override
	public String getMonth(DayForecast day) {
		return format(day, new SimpleDateFormat("MM", Locale.ENGLISH));
	}

	/** The day's "dd MMM yyyy" date in the given pattern; "" when it does not parse. */
	private static String format(DayForecast day, SimpleDateFormat out) {
		try {
			// The catch also covers a null date; a January 5th date gives "05" from getDay and
			// "01" from getMonth.
			Date date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(day.getDate());
			return out.format(date);
		} catch (ParseException | NullPointerException e) {
			return "";
		}
	}

	/**
	 * Trims first, so " 12 " gives 12.0; null or non-numeric text gives null.
	 */
	static Double toNumber(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Only whole numbers pass; "21.5" and "N/A" give null.
	 */
	static Integer toInt(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
