/*
 * Stand-in for com.amap.api.location.AMapLocationListener (AMap location SDK): an android
 * LocationListener that LocationManagerProxy also tells each result as an AMapLocation (fixes with
 * their city and address, and failures with a non-zero error code).
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
