/*
 * Stand-in for com.amap.api.location.LocationManagerProxy (AMap location SDK), handing on to the
 * platform: requestLocationData registers with android.location.LocationManager for the provider
 * ("lbs" means LocationManager.NETWORK_PROVIDER; other names are passed as they are; with
 * setGpsEnable(true) the GPS provider is added too), on the main looper. Each fix is turned into an
 * AMapLocation whose city and address come from android.location.Geocoder (one per process, see
 * getGeocoder; asked synchronously on the main thread) and handed to the listener's
 * onLocationChanged(AMapLocation). A provider that is missing, not permitted or switched off, or a
 * fix without a geocoder result, is reported as an AMapLocation whose
 * getAMapException().getErrorCode() is not 0. Every getInstance call gives a new proxy, so destroy
 * only ends that proxy's requests.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.core.AMapLocException;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationManagerProxy {

	/** The network (cell and Wi-Fi) positioning that the AMap SDK calls "lbs". */
	public static final String LBS = "lbs";

	private final Context context;
	private final LocationManager locationManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Bridge> bridges = new IdentityHashMap<AMapLocationListener, Bridge>();
	private boolean gpsEnable;
	private static Geocoder geocoder;

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * The one Geocoder (per process) that every proxy asks for city and address; a host that
	 * simulates the device (e.g. Robolectric's geocoder shadow) feeds its results here.
	 */
	public static synchronized Geocoder getGeocoder(Context context) {
		if (geocoder == null) {
			Context app = context.getApplicationContext();
			geocoder = new Geocoder(app != null ? app : context, Locale.getDefault());
		}
		return geocoder;
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		Bridge bridge = bridges.get(listener);
		if (bridge == null) {
			bridge = new Bridge(listener, Math.max(0, minTime), Math.max(0f, minDistance));
			bridges.put(listener, bridge);
		}
		String name = LBS.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		register(bridge, name, true);
		if (gpsEnable) {
			register(bridge, LocationManager.GPS_PROVIDER, false);
		}
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
		if (enable) {
			for (Bridge bridge : bridges.values()) {
				register(bridge, LocationManager.GPS_PROVIDER, false);
			}
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		Bridge bridge = bridges.remove(listener);
		if (bridge != null && locationManager != null) {
			for (LocationListener l : bridge.perProvider.values()) {
				locationManager.removeUpdates(l);
			}
		}
	}

	public void destroy() {
		for (AMapLocationListener listener : bridges.keySet().toArray(new AMapLocationListener[0])) {
			removeUpdates(listener);
		}
	}

	/** Registers the bridge for the provider; with reportErrors, a failure reaches the listener. */
	private void register(Bridge bridge, String provider, boolean reportErrors) {
		try {
			if (locationManager == null || provider == null
					|| !locationManager.getAllProviders().contains(provider)) {
				throw new IllegalArgumentException("no location provider " + provider);
			}
			locationManager.requestLocationUpdates(provider, bridge.minTime, bridge.minDistance,
					bridge.forProvider(provider), Looper.getMainLooper());
			if (reportErrors && !locationManager.isProviderEnabled(provider)) {
				fail(bridge, provider, AMapLocException.ERROR_PROVIDER_DISABLED, "provider disabled: " + provider);
			}
		} catch (RuntimeException e) { // missing provider, or SecurityException without permission
			if (reportErrors) {
				fail(bridge, provider, AMapLocException.ERROR_NO_PROVIDER, String.valueOf(e.getMessage()));
			}
		}
	}

	/** Reports an error to the listener later on the main thread, if it is still registered. */
	private void fail(final Bridge bridge, String provider, int code, String message) {
		final AMapLocation error = new AMapLocation(provider == null ? LBS : provider);
		error.setAMapException(new AMapLocException(code, message));
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (bridges.get(bridge.listener) == bridge) {
					bridge.listener.onLocationChanged(error);
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private AMapLocation toAMapLocation(Location fix) {
		AMapLocation result = new AMapLocation(fix);
		try {
			List<Address> found = Geocoder.isPresent()
					? getGeocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1)
					: null;
			if (found == null || found.isEmpty()) {
				result.setAMapException(new AMapLocException(AMapLocException.ERROR_NO_ADDRESS, "no address for the fix"));
				return result;
			}
			Address a = found.get(0);
			String city = a.getLocality() != null ? a.getLocality()
					: a.getSubAdminArea() != null ? a.getSubAdminArea() : a.getAdminArea();
			StringBuilder address = new StringBuilder();
			for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
				if (a.getAddressLine(i) != null) {
					address.append(address.length() > 0 ? ", " : "").append(a.getAddressLine(i));
				}
			}
			if (address.length() == 0) {
				for (String part : new String[] { city, a.getAdminArea(), a.getCountryName() }) {
					if (part != null) {
						address.append(address.length() > 0 ? ", " : "").append(part);
					}
				}
			}
			result.setCity(city);
			result.setAddress(address.toString());
		} catch (Exception e) { // IOException from the geocoder service, or bad coordinates
			result.setAMapException(new AMapLocException(AMapLocException.ERROR_NO_ADDRESS, String.valueOf(e.getMessage())));
		}
		return result;
	}

	/**
	 * One AMapLocationListener's request, with one platform listener per provider (the platform
	 * keeps one registration per listener object).
	 */
	private class Bridge {
		final AMapLocationListener listener;
		final long minTime;
		final float minDistance;
		final Map<String, LocationListener> perProvider = new HashMap<String, LocationListener>();

		Bridge(AMapLocationListener listener, long minTime, float minDistance) {
			this.listener = listener;
			this.minTime = minTime;
			this.minDistance = minDistance;
		}

		LocationListener forProvider(String provider) {
			LocationListener l = perProvider.get(provider);
			if (l == null) {
				l = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						if (bridges.get(listener) == Bridge.this) {
							listener.onLocationChanged(toAMapLocation(location));
						}
					}

					@Override
					public void onStatusChanged(String p, int status, Bundle extras) {
						listener.onStatusChanged(p, status, extras);
					}

					@Override
					public void onProviderEnabled(String p) {
						listener.onProviderEnabled(p);
					}

					@Override
					public void onProviderDisabled(String p) {
						listener.onProviderDisabled(p);
					}
				};
				perProvider.put(provider, l);
			}
			return l;
		}
	}
}
