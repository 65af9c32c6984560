/*
 * Callback with a single method, telling a registered listener that weather data changed.
 */
package com.melrarex.weather.engine;

public interface WeatherDataChangedListener {
	public void onDataChanged();
}
