/*
 * WeatherProvider backed by the forecast server (MAjaxParams.weatherUrl): forecast.do for a city's
 * six days, locations.do for city search by name or coordinates. All calls block; run them off the
 * main thread. No answer (network failure, unreadable body) gives null.
 */
package com.melrarex.weather.engine;

import android.location.Location;
import android.util.Log;

import com.melrarex.weather.R;
import com.melrarex.weather.engine.WeatherInfo.DayForecast;
import com.melrarex.weather.http.MAjaxParams;
import com.melrarex.weather.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RemoteWeatherProvider implements WeatherProvider {
	private static final String TAG = "RemoteWeatherProvider";
	private static final String NA = "N/A";
	/** At most yesterday, today and four days ahead. */
	private static final int MAX_DAYS = 6;

	private final WeatherResProvider mResProvider = new RemoteWeatherResProvider();
	private volatile WeatherDataChangedListener mListener;

	@Override
	public int getNameResourceId() {
		return R.string.engine_provider_name;
	}

	/**
	 * @param cityId the city's id (callers pass City.id)
	 * @param name the city's name, not sent (the id decides)
	 * @param metric true asks for Celsius and km/h, false for Fahrenheit and mph
	 * @throws WeatherDataNotFoundException when the server does not know the city
	 */
	@Override
	public WeatherInfo getWeatherInfo(String cityId, String name, boolean metric)
			throws WeatherDataNotFoundException {
		String body = HttpRetriever.retrieve(MAjaxParams.weatherUrl + "forecast.do?cityId="
				+ encode(cityId) + "&unit=" + (metric ? "c" : "f"));
		if (body == null) {
			return null;
		}
		WeatherInfo info;
		try {
			info = parseForecast(new JSONObject(body));
		} catch (JSONException e) {
			Log.e(TAG, "bad forecast answer for " + cityId, e);
			return null;
		}
		if (info != null) {
			WeatherDataChangedListener l = mListener;
			if (l != null) {
				l.onDataChanged();
			}
		}
		return info;
	}

	/** The weather of the city nearest to loc. */
	@Override
	public WeatherInfo getWeatherInfo(Location loc, boolean metric) throws WeatherDataNotFoundException {
		List<City> cities = getLocations("", loc.getLatitude(), loc.getLongitude());
		if (cities == null) {
			return null;
		}
		if (cities.isEmpty()) {
			throw new WeatherDataNotFoundException();
		}
		City city = cities.get(0);
		return getWeatherInfo(city.id, city.city, metric);
	}

	@Override
	public WeatherResProvider getWeatherResProvider() {
		return mResProvider;
	}

	@Override
	public void setDataChangedListener(WeatherDataChangedListener l) {
		mListener = l;
	}

	/** Cities whose name contains the text, case-insensitively; empty when none, null on no answer. */
	@Override
	public List<City> getLocations(String name) {
		return getLocations(name, null, null);
	}

	/** With coordinates: the matching cities, nearest first (a blank name matches all). */
	@Override
	public List<City> getLocations(String name, Double lat, Double lng) {
		String url = MAjaxParams.weatherUrl + "locations.do?name=" + encode(name == null ? "" : name.trim());
		if (lat != null && lng != null) {
			url += "&lat=" + lat + "&lng=" + lng;
		}
		String body = HttpRetriever.retrieve(url);
		if (body == null) {
			return null;
		}
		try {
			JSONArray result = new JSONObject(body).optJSONArray("result");
			List<City> cities = new ArrayList<City>();
			for (int i = 0; result != null && i < result.length(); i++) {
				JSONObject o = result.getJSONObject(i);
				City city = new City();
				city.id = o.optString("id");
				city.city = o.optString("city");
				city.state = o.optString("state");
				city.postal = o.optString("postal");
				city.countryId = o.optString("countryId");
				city.country = o.optString("country");
				cities.add(city);
			}
			return cities;
		} catch (JSONException e) {
			Log.e(TAG, "bad locations answer", e);
			return null;
		}
	}

	/**
	 * Reads a forecast.do answer. Every day gets the city, the zone, the unit and the sync time
	 * (lastBuildDate in localSyncDateSdf; the fetch time when it does not parse).
	 * @return null when the answer holds no day
	 * @throws WeatherDataNotFoundException for an {"error":..} answer
	 */
	static WeatherInfo parseForecast(JSONObject json) throws JSONException, WeatherDataNotFoundException {
		if (json.has("error")) {
			throw new WeatherDataNotFoundException();
		}
		JSONArray days = json.optJSONArray("days");
		if (days == null || days.length() == 0) {
			return null;
		}
		String zoneId = text(json, "zone");
		TimeZone zone = NA.equals(zoneId) ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId);
		String unit = "f".equals(json.optString("unit")) ? "f" : "c";
		Date built = parse(WeatherProvider.Global_RemoteSyncDateSdf, zone, json.optString("lastBuildDate"));
		String sync = ((SimpleDateFormat) WeatherProvider.localSyncDateSdf.clone())
				.format(built == null ? new Date() : built);

		ArrayList<DayForecast> list = new ArrayList<DayForecast>();
		for (int i = 0; i < days.length() && i < MAX_DAYS; i++) {
			JSONObject d = days.getJSONObject(i);
			DayForecast day = new DayForecast();
			day.city = text(json, "city");
			day.remoteZone = zone.getID();
			day.unit = unit;
			day.synctimestamp = sync;
			day.condition = text(d, "text");
			day.conditionCode = text(d, "code");
			day.date = text(d, "date");
			day.datetime = datetime(text(d, "datetime"), zone);
			day.temperature = text(d, "temp");
			day.tempHigh = text(d, "high");
			day.tempLow = text(d, "low");
			day.tempRange = day.tempLow + "~" + day.tempHigh;
			day.windDirection = text(d, "windDirection");
			day.windSpeed = text(d, "windSpeed");
			day.windRank = beaufort(day.windSpeed, "f".equals(unit));
			day.humidity = text(d, "humidity");
			day.sunRise = text(d, "sunrise");
			day.sunSet = text(d, "sunset");
			list.add(day);
		}
		return new WeatherInfo(list);
	}

	/** The value as text; "N/A" when missing, null or blank. */
	private static String text(JSONObject o, String key) {
		String s = o.isNull(key) ? "" : o.optString(key).trim();
		return s.length() == 0 ? NA : s;
	}

	/**
	 * Parses with a copy of the shared format set to the city's zone, so a zone abbreviation that
	 * several zones share ("CST") is read as the city's own.
	 */
	private static Date parse(SimpleDateFormat shared, TimeZone zone, String s) {
		SimpleDateFormat sdf = (SimpleDateFormat) shared.clone();
		sdf.setTimeZone(zone);
		try {
			return sdf.parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Rewrites a day's datetime with the zone as a GMT offset ("15 Dec 2026 20:30 GMT+08:00"),
	 * which Utils.yahooDateTimeZoneSdf reads back as the same moment in any default zone; text that
	 * does not parse is kept.
	 */
	private static String datetime(String s, TimeZone zone) {
		Date date = parse(Utils.yahooDateTimeZoneSdf, zone, s);
		if (date == null) {
			return s;
		}
		int minutes = zone.getOffset(date.getTime()) / 60000;
		String id = String.format(Locale.ENGLISH, "GMT%c%02d:%02d",
				minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60);
		SimpleDateFormat out = (SimpleDateFormat) Utils.yahooDateTimeZoneSdf.clone();
		out.setTimeZone(TimeZone.getTimeZone(id));
		return out.format(date);
	}

	/** Beaufort number of a wind speed in km/h (mph when imperial); "N/A" when not a number. */
	static String beaufort(String speed, boolean imperial) {
		double kmh;
		try {
			kmh = Double.parseDouble(speed);
		} catch (NumberFormatException e) {
			return NA;
		}
		if (imperial) {
			kmh *= 1.609344;
		}
		int[] upper = {1, 6, 12, 20, 29, 39, 50, 62, 75, 89, 103, 118};
		int rank = 0;
		while (rank < upper.length && kmh >= upper[rank]) {
			rank++;
		}
		return String.valueOf(rank);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
