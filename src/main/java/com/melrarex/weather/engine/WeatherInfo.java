/*
 * One city's weather as the provider fetched it: up to six days, index 0 yesterday, index 1 today,
 * then four days ahead. Serializable, so WeatherEngine can keep it in the app's files between runs.
 */
package com.melrarex.weather.engine;

import java.io.Serializable;
import java.util.ArrayList;

public class WeatherInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<DayForecast> mDayForecast;

	public WeatherInfo(ArrayList<DayForecast> days) {
		mDayForecast = days;
	}

	public ArrayList<DayForecast> getDayForecast() {
		return mDayForecast;
	}

	/**
	 * One day. Values are text as the server sent them; missing ones read "N/A". The provider
	 * fills the fields, and WeatherResProvider.getPreFixedWeatherInfo makes a display copy.
	 */
	public static class DayForecast implements Serializable {
		private static final long serialVersionUID = 1L;

		String city;
		String condition;
		String conditionCode;
		/** "dd MMM yyyy", English. */
		String date;
		/** Utils.yahooDateTimeZoneSdf, with the zone written as a GMT offset. */
		String datetime;
		/** WeatherProvider.localSyncDateSdf. */
		String synctimestamp;
		String temperature;
		String tempHigh;
		String tempLow;
		String tempRange;
		/** Degrees. */
		String windDirection;
		/** Beaufort number. */
		String windRank;
		String windSpeed;
		String humidity;
		/** "6:45 am". */
		String sunRise;
		String sunSet;
		/** TimeZone id of the city. */
		String remoteZone;
		/** "c" or "f": the unit of the temperatures and of the wind speed (km/h or mph). */
		String unit;

		DayForecast() {
		}

		DayForecast(DayForecast o) {
			city = o.city;
			condition = o.condition;
			conditionCode = o.conditionCode;
			date = o.date;
			datetime = o.datetime;
			synctimestamp = o.synctimestamp;
			temperature = o.temperature;
			tempHigh = o.tempHigh;
			tempLow = o.tempLow;
			tempRange = o.tempRange;
			windDirection = o.windDirection;
			windRank = o.windRank;
			windSpeed = o.windSpeed;
			humidity = o.humidity;
			sunRise = o.sunRise;
			sunSet = o.sunSet;
			remoteZone = o.remoteZone;
			unit = o.unit;
		}

		public String getCity() {
			return city;
		}

		public String getCondition() {
			return condition;
		}

		public String getConditionCode() {
			return conditionCode;
		}

		public String getDate() {
			return date;
		}

		public String getDatetime() {
			return datetime;
		}

		public String getSynctimestamp() {
			return synctimestamp;
		}

		public String getTemperature() {
			return temperature;
		}

		public String getTempHigh() {
			return tempHigh;
		}

		public String getTempLow() {
			return tempLow;
		}

		public String getTempRange() {
			return tempRange;
		}

		public String getWindDirection() {
			return windDirection;
		}

		public String getWindRank() {
			return windRank;
		}

		public String getWindSpeed() {
			return windSpeed;
		}

		public String getHumidity() {
			return humidity;
		}

		public String getSunRise() {
			return sunRise;
		}

		public String getSunSet() {
			return sunSet;
		}

		public String getRemoteZone() {
			return remoteZone;
		}
	}
}
