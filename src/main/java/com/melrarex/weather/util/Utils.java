/*
 * Device, display, date and weather helpers used across the app. Screen metrics are read once from
 * the application resources and cached in a static field. The device ID getters choose a path by
 * platform and SDK level, falling back from reflection on hidden TelephonyManager methods to the
 * IPhoneSubInfo binder service. isDay and getCondition read a DayForecast: isDay decides day or
 * night from its sunrise, sunset and time zone, and getCondition turns its condition code into an
 * int.
 */
package com.melrarex.weather.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.melrarex.weather.WeatherApplication;
import com.melrarex.weather.engine.WeatherInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    private static final String TAG = "Utils";

    public static final boolean DEBUG = true;
    /**
     * 2*24*60*60*1000 = 172,800,000 ms. The trailing l makes the final multiplication long.
     */
    public static final long MAX_DAY_GAP = 2 * 24 * 60 * 60 * 1000l; // 两天；
    /**
     * 24*60*60*1000 = 86,400,000 ms in one day.
     */
    public static final long DAY_IN_MILLI = 24 * 60 * 60 * 1000l;
    /**
     * Fixed to English so that month abbreviations match whatever the device locale is.
     */
    public static final SimpleDateFormat yahooDateTimeZoneSdf = new SimpleDateFormat("dd MMM yyyy HH:mm z", Locale.ENGLISH);
    public static final SimpleDateFormat yahooDateSdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    
    /**
     * Filled on first use by getDensity or getHeightPixel, and shared by both afterward.
     */
    private static DisplayMetrics displayMetrics;

    // 各SIM卡对应的IPhoneSubInfo系统服务名，按simId索引。
    private static String[] PHONE_SUBINFO_SERVICE = {"iphonesubinfo", "iphonesubinfo2", "iphonesubinfo3",
            "iphonesubinfo4"};
    
    public static float getDensity() {
    	if (displayMetrics == null) {
			displayMetrics = WeatherApplication.getInstance().getResources().getDisplayMetrics();
		}
    	return displayMetrics.density;
    }
    
    public static int getHeightPixel() {
    	if (displayMetrics == null) {
			displayMetrics = WeatherApplication.getInstance().getResources().getDisplayMetrics();
		}
		return displayMetrics.heightPixels;
	}
    
    public static String getMcc(Context context, String defMccCode) {
    	 //获取当前手机连接的网络信息  
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
        //getNetworkOperator方法:Returns the numeric name (MCC+MNC) of current registered operator
        //即移动国家代码（Mobile Country Code）和移动网络代码（Mobile Network Code）。
        //第一位,第二位,第三位表示mcc,第四位,第五位表示mnc
        String operator = tel.getNetworkOperator();  
        // The first three digits of the MCC+MNC text are kept, so "12345" gives "123". A null or
        // shorter value gives defMccCode.
        if(operator!=null&&operator.length()>=3){
        	operator = operator.substring(0, 3);
		}else{
			operator = defMccCode;
		}
        return operator;
    }
    
    public static int getDayOfMonth(Date date) {
    	Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * @param date
     * @return 0昨天，1今天，2明天
     */
	public static int getDayType(Date date) {
		// 默认是明天。
		int day = 2;

		// Dates are compared by year first and then by day of year, in the default time zone. Any
		// earlier date gives 0, not only yesterday, and any later date keeps the default 2.
		// Example: a date two days ago in the same year has openDay < nowDay, so the result is 0.
		Calendar open = Calendar.getInstance();
		open.setTime(date);
		int openYear = open.get(Calendar.YEAR);

		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(System.currentTimeMillis());
		int nowYear = nowCal.get(Calendar.YEAR);

		if (openYear <= nowYear) {
			if (openYear < nowYear) {
				day = 0; // 昨天
			} else { // 今年
				int openDay = open.get(Calendar.DAY_OF_YEAR);
				int nowDay = nowCal.get(Calendar.DAY_OF_YEAR);
				if (openDay <= nowDay) {
					if (openDay < nowDay) {
						day = 0; // 昨天
					} else {
						day = 1; // 今天
					}
				}
			}
		}
		return day;
	}
    
    public static int getStatusBarHeight(Context context) {
    	try {
    	    // Reads the id of the internal status_bar_height dimension by reflection and converts
    	    // it to pixels for this context. Any failure returns the fixed value 45.
    	    Class<?> c = Class.forName("com.android.internal.R$dimen");
    	    Object obj = c.newInstance();
    	    Field field = c.getField("status_bar_height");
    	    int resId = Integer.parseInt(field.get(obj).toString());
    	    return context.getResources().getDimensionPixelSize(resId);
    	  } catch (Exception e) {
    	    e.printStackTrace();
    	    return 45;
    	  }
    }

	public static String getImei1() {
		Context context = WeatherApplication.getInstance();
		String imei;
		// The branch follows isMTKPlatform, which is true when no "phone1" service exists.
		if (isMTKPlatform(context)) {
			int version = Build.VERSION.SDK_INT;
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Below SDK 19, the hidden getDeviceIdGemini(int) is tried with slot 0. If the method
			// is missing, the default getDeviceId is used, and other failures leave "". A null
			// result becomes the text "null" through the string concatenation.
			if (version < Build.VERSION_CODES.KITKAT) {
				imei = "";
				try {
					Class<?> c = Class.forName("android.telephony.TelephonyManager");
					Method method = c.getMethod("getDeviceIdGemini", int.class);
					imei = "" + method.invoke(tel, 0);
				} catch (NoSuchMethodException e) {
					Log.e("getDefault IMEIInfo", e.getMessage());
					imei = tel.getDeviceId();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("IMEIInfo", "" + e.getMessage());
				}
			} else {
				// From SDK 19 on, the ID comes from the first IPhoneSubInfo service instead.
				imei = getDeviceIdGemini(tel, 0);
			}
		} else {
			// "phone1" exists here, since isMTKPlatform returned false, and its device ID is
			// returned as is, possibly null.
			TelephonyManager tm = (TelephonyManager) context.getSystemService("phone1");
			imei = tm.getDeviceId();
		}
		return imei;
	}

	/**
	 * Same flow as getImei1, using slot 1 and the "phone2" service.
	 */
	public static String getImei2() {
		Context context = WeatherApplication.getInstance();
		String imei;
		if (isMTKPlatform(context)) {
			int version = Build.VERSION.SDK_INT;
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (version < Build.VERSION_CODES.KITKAT) {
				imei = "";
				try {
					Class<?> c = Class.forName("android.telephony.TelephonyManager");
					Method method = c.getMethod("getDeviceIdGemini", int.class);
					imei = "" + method.invoke(tel, 1);
				} catch (NoSuchMethodException e) {
					Log.e("getDefault IMEIInfo", e.getMessage());
					imei = tel.getDeviceId();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("IMEIInfo", "" + e.getMessage());
				}
			} else {
				imei = getDeviceIdGemini(tel, 1);
			}
		} else {
			TelephonyManager tm2 = (TelephonyManager) context.getSystemService("phone2");
			imei = tm2.getDeviceId();
		}
		return imei;
	}

	/**
	 * 通过IPhoneSubInfo服务读取指定SIM卡槽的设备号，失败时返回空串。
	 */
	private static String getDeviceIdGemini(TelephonyManager tel, int simId) {
		// Any reflection failure or missing service yields "". A null returned by the service's
		// own getDeviceId is passed on.
		Object info = getSubscriberInfo(simId);
		Log.i(TAG, "getDeviceIdGemini0:" + info);
		String imei;
		if (info != null) {
			try {
				Class<?> c = Class.forName("com.android.internal.telephony.IPhoneSubInfo");
				imei = (String) c.getDeclaredMethod("getDeviceId").invoke(info);
			} catch (Exception e) {
				e.printStackTrace();
				imei = "";
			}
		} else {
			imei = "";
		}
		return imei;
	}

	private static Object getSubscriberInfo(int simId) {
		Object subInfo = null;
		try {
			Class<?> serviceManager = Class.forName("android.os.ServiceManager");
			Method getService = serviceManager.getDeclaredMethod("getService", String.class);
			// ServiceManager.getService is static, so it is invoked with a null receiver. A simId
			// outside 0 to 3 throws here, and the catch returns null.
			Object binder = getService.invoke(null, PHONE_SUBINFO_SERVICE[simId]);
			Class<?> stub = Class.forName("com.android.internal.telephony.IPhoneSubInfo$Stub");
			Method asInterface = stub.getDeclaredMethod("asInterface", IBinder.class);
			// asInterface wraps the raw binder in the IPhoneSubInfo interface so that getDeviceId
			// can be invoked on it.
			subInfo = asInterface.invoke(null, (IBinder) binder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subInfo;
	}

	// 没有"phone1"服务时视为MTK平台。
	private static boolean isMTKPlatform(Context context) {
		return context.getSystemService("phone1") == null;
	}
    
    /**
     * 返回农历日，用于确定月相。
     * @param today
     * @return
     */
    public static int getMoonStatus(Calendar today) {
    	return new Lunar(today).getChinaDay();
	}
    
	public static boolean isConnectivityAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only Wi-Fi and mobile data are checked, Wi-Fi first; other network types such as
		// Ethernet count as unavailable.
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean available = false;
		if (wifi != null && wifi.isConnected()) {
			available = true;
		} else {
			NetworkInfo mobile = cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null && mobile.isConnected()) {
				available = true;
			}
		}

		if (available) {
			Log.d(TAG, "Connectivity is available");
		}
		return available;
	}
	
	public static boolean isBlank(String str){
		// Whitespace-only text counts as blank, unlike in SafeFormat.isEmpty.
		return str == null || str.trim().length() <= 0;
	}

	public static boolean isDay(WeatherInfo.DayForecast dayForecast) {
		boolean isDay = true;
		// A null forecast, a missing sunrise or sunset, or a parse error all give true, so the
		// fallback is daytime.
		if (dayForecast == null) {
			return isDay;
		} else {
			String sunrise = dayForecast.getSunRise();
			String sunset = dayForecast.getSunSet();

			String remoteZone = dayForecast.getRemoteZone();
			// The current time is taken in the forecast's own zone. An unknown zone ID makes
			// TimeZone fall back to GMT.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(remoteZone));
			int curAmPm = cal.get(Calendar.AM_PM);
			// Calendar.HOUR runs from 0 to 11, so noon and midnight both read as 0.
			int curHour = cal.get(Calendar.HOUR);
			int curMinute = cal.get(Calendar.MINUTE);
			if (!isBlank(sunrise) && !isBlank(sunset)) {
				// Splitting on a colon or a space turns "6:45 am" into "6", "45" and "am". Only
				// the hour and minute are used, read as 12-hour values.
				String[] sunriseParts = sunrise.split(":| ");
				String[] sunsetParts = sunset.split(":| ");
				try {
					int sunRiseHr = Integer.parseInt(sunriseParts[0]);
					int sunSetHr = Integer.parseInt(sunsetParts[0]);
					int sunRiseMin = Integer.parseInt(sunriseParts[1]);
					int sunSetMin = Integer.parseInt(sunsetParts[1]);
					// Before noon only sunrise matters, and after noon only sunset. Example: with
					// sunrise "6:45 am" and a local time of 6:30 AM, the hours match and 30 <= 45,
					// so it is night. At 6:50 AM, 50 > 45, so it is day.
					if (curAmPm == Calendar.AM) {
						// os 时间以12小时计，且，AM在前，PM在后。
						if (curHour <= sunRiseHr) {
							if (curHour == sunRiseHr) {
								if (curMinute <= sunRiseMin) {
									// In this branch curMinute <= sunRiseMin, so dt is never
									// positive and the result is night, including the sunrise
									// minute itself.
									int dt = curMinute - sunRiseMin;
									if (dt <= 0) {
										isDay = false;
									} else {
										isDay = true;
									}
								} else {
									isDay = true;
								}
							} else {
								isDay = false;
							}
						} else {
							isDay = true;
						}
					} else {
						// Example: with sunset "7:30 pm" and a local time of 7:15 PM, the hours
						// match and 15 < 30, so it is day. At 8:05 PM the hour exceeds 7, so it is
						// night.
						if (curHour <= sunSetHr) {
							if (curHour == sunSetHr) {
								if (curMinute < sunSetMin) {
									isDay = true;
								} else {
									isDay = false;
								}
							} else {
								isDay = true;
							}
						} else {
							isDay = false;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "isDay parse error:" + e.getMessage());
					isDay = true;
				}
			}
		}

		return isDay;
	}

	/**
	 * @param dayForecast
	 * @return -1 means invalid
	 */
	public static int getCondition(WeatherInfo.DayForecast dayForecast) {
		int condition = -1;
		try {
			// A null forecast or a non-numeric code is caught silently and leaves the result at
			// -1.
			condition = Integer.parseInt(dayForecast.getConditionCode());
		} catch (Exception e) {
		}
		return condition;
	}
	
	public static void main(String[] args) {
	}
}
