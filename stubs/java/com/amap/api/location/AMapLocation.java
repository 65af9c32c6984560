/*
 * Stand-in for com.amap.api.location.AMapLocation (AMap location SDK): an android Location with the
 * city and address that the geocoder gave for it, and the request's outcome
 * (getAMapException().getErrorCode() == 0 on success).
 */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

	private String city;
	private String address;
	private AMapLocException exception = new AMapLocException();

	public AMapLocation(String provider) {
		super(provider);
	}

	public AMapLocation(Location location) {
		super(location);
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	void setCity(String city) {
		this.city = city;
	}

	void setAddress(String address) {
		this.address = address;
	}

	void setAMapException(AMapLocException exception) {
		this.exception = exception;
	}
}
