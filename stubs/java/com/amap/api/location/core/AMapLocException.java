/*
 * Stand-in for com.amap.api.location.core.AMapLocException (AMap location SDK): the outcome of a
 * location request, carried by every AMapLocation; error code 0 means success.
 */
package com.amap.api.location.core;

public class AMapLocException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int ERROR_NONE = 0;
	/** The provider does not exist, or location is not permitted. */
	public static final int ERROR_NO_PROVIDER = 1;
	/** The provider exists but is switched off. */
	public static final int ERROR_PROVIDER_DISABLED = 2;
	/** The fix could not be turned into a city and address (no geocoder, no result, or I/O). */
	public static final int ERROR_NO_ADDRESS = 3;

	private final int errorCode;

	public AMapLocException() {
		this(ERROR_NONE, "success");
	}

	public AMapLocException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
