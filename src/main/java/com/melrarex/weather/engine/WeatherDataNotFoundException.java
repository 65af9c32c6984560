/*
 * Checked exception with no extra state, declared by both getWeatherInfo lookups.
 */
package com.melrarex.weather.engine;

public class WeatherDataNotFoundException extends Exception {
	
}
