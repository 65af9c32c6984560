/*
 * Defines the contract for a weather data source. Callers look up WeatherInfo either by city and
 * state or by Location. They can search for matching cities by name or near coordinates, and
 * register one listener for data changes. The shared formats parse remote sync timestamps and
 * render local ones. City is the place record these methods return and pass between Android
 * components as a Parcel.
 */
package com.melrarex.weather.engine;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public interface WeatherProvider {
	/**
	 * Uses English day and month names, a 12-hour clock with an AM/PM marker, and a trailing zone.
	 * The CST variant is the same pattern without the zone.
	 */
	static final SimpleDateFormat Global_RemoteSyncDateSdf = new SimpleDateFormat("EEE, dd MMM yyyy h:mm a zzz", Locale.ENGLISH);
	static final SimpleDateFormat CST_RemoteSyncDateSdf = new SimpleDateFormat("EEE, dd MMM yyyy h:mm a", Locale.ENGLISH);
	/**
	 * Uses a 24-hour clock and the default locale, so the year/month/day digits are written as the
	 * device locale renders them.
	 */
	static final SimpleDateFormat localSyncDateSdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	/**
	 * Parses hour and minute on a 24-hour clock followed by a zone.
	 */
	static final SimpleDateFormat remoteHourMinute = new SimpleDateFormat("HH:mm zzz");
	/**
	 * name of this weather provider.
	 * @return resource id for this weather provider name
	 */
	public int getNameResourceId();
	/**
	 * get weather information by city and state
	 * @param cityId
	 * @param name
	 * @return the weather information for the given city and state
	 */
	public WeatherInfo getWeatherInfo(String cityId, String name, boolean metric) throws WeatherDataNotFoundException;
	/**
	 * get weather information by location
	 * @param loc
	 * @return the weather information for the given location
	 */
	public WeatherInfo getWeatherInfo(Location loc, boolean metric) throws WeatherDataNotFoundException;
	/**
	 * get weather resource provider
	 */
	public WeatherResProvider getWeatherResProvider();
	/**
	 * set listener that is notified when weather data has changed.
	 */
	public void setDataChangedListener(WeatherDataChangedListener l);
	
	/**
	 * get locations which match the input city string.
	 * @param city
	 * @return a list of matched cities
	 */
	public List<City> getLocations(String city);
	
	/**
	 * get locations near the specified latlng
	 * @param city
	 * @param lat
	 * @param lng
	 * @return a list of matched cities
	 */
	public List<City> getLocations(String city, Double lat, Double lng);
	
	/**
	 * Plain place record with public fields that are set directly. There are no constructors or
	 * accessors.
	 */
	public static class City implements Parcelable {
		public String id;
		public String city;
		public String postal;
		public String state;
		public String countryId;
		public String country;
		/**
		 * Boxed flags start as false rather than null.
		 */
		public Boolean isLocal = false;
		public Boolean isAutoAdd = false;
		public String priority;
		public String cityFrom;

	    public int describeContents() {
	        return 0;
	    }

	    /**
	     * Writes seven strings in a fixed order, then isAutoAdd as one byte. createFromParcel must
	     * read the same sequence. isLocal and priority are not written, so they come back at their
	     * defaults.
	     */
	    public void writeToParcel(Parcel dest, int flags) {
	        dest.writeString(this.id);
	        dest.writeString(this.city);
	        dest.writeString(this.postal);
	        dest.writeString(this.state);
	        dest.writeString(this.countryId);
	        dest.writeString(this.country);
	        dest.writeString(this.cityFrom);
	        // Encodes true as 1 and false as 0.
	        dest.writeByte((byte) (isAutoAdd ? 1 : 0));
	    }

	    /**
	     * Android looks up this public static field by the name CREATOR when rebuilding a City
	     * from a Parcel.
	     */
	    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
	        public City createFromParcel(Parcel source) {
	        	City city = new City();
	        	city.id = source.readString();
	        	city.city = source.readString();
	        	city.postal = source.readString();
	        	city.state = source.readString();
	        	city.countryId = source.readString();
	        	city.country = source.readString();
	        	city.cityFrom = source.readString();
	        	// Any byte other than 1 restores the flag as false.
	        	if (source.readByte() == 1) {
	        		city.isAutoAdd = true;
	        	} else {
	        		city.isAutoAdd = false;
	        	}
	            return city;
	        }
	        public City[] newArray(int size) {
	            return null;
	        }
	    };

	}
}
