/*
 * Maps one integer weather status code to what the screen shows for it: a localized description,
 * an animated skycons icon view, and a raw background image in sharp and blurred variants, plus
 * text picks from the c_to, z_to, y_to and g_to string families. Every method is static and keeps
 * no state. The icon and background lookups consult isNight first, so the same code can yield a
 * moon or night image depending on the device clock at the moment of the call. All text goes
 * through getWeatherResources or getString, which fall back to the placeholder "- -" when a lookup
 * throws.
 */
package com.melrarex.weather.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.melrarex.weather.R;
import com.thbs.skycons.library.CloudFogView;
import com.thbs.skycons.library.CloudHvRainView;
import com.thbs.skycons.library.CloudMoonView;
import com.thbs.skycons.library.CloudRainView;
import com.thbs.skycons.library.CloudSnowView;
import com.thbs.skycons.library.CloudSunView;
import com.thbs.skycons.library.CloudThunderView;
import com.thbs.skycons.library.CloudView;
import com.thbs.skycons.library.MoonView;
import com.thbs.skycons.library.SunView;
import com.thbs.skycons.library.WindView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherIconUtils {
	
	/**
	 * Private and empty so that no instance can be created from outside; the class is used only
	 * through its static methods.
	 */
	private WeatherIconUtils(){
		
	}

	/** 获取天气描述信息 */
	public static String getWeatherResources (Context ctx,int resId) {
		// Starts as the placeholder so that it is returned unchanged if the lookup throws, for
		// example when resId names no string resource; the exception is swallowed without
		// logging.
		String des = "- -";
		try {
			des = ctx.getResources().getString(resId);
		} catch (Exception e) {
		}
		return des;
	}
	/** 获取天气描述信息 */
	public static String getWeather (Context ctx,int status) {
		// The switch maps status codes to string resources one to one, except where a code reuses
		// another code's string.
		String des = "";
		// Codes with no case, such as 3, 12, 23, 25 or 36, and any negative value reach the
		// default and yield "- -" without reading resources.
		switch (status) {
		case 0:
			des = getWeatherResources(ctx,R.string.weather_0);
			break;
		case 1:
			des = getWeatherResources(ctx,R.string.weather_1);
			break;
		case 2:
			des = getWeatherResources(ctx,R.string.weather_2);
			break;
		case 4:
			des = getWeatherResources(ctx,R.string.weather_4);
			break;
		case 5:
			des = getWeatherResources(ctx,R.string.weather_5);
			break;
		case 6:
			des = getWeatherResources(ctx,R.string.weather_6);
			break;
		case 7:
			des = getWeatherResources(ctx,R.string.weather_7);
			break;
		case 8:
			des = getWeatherResources(ctx,R.string.weather_8);
			break;
		case 9:
			// Code 9 shares weather_12 with code 45, and no case uses the number 12 itself.
			des = getWeatherResources(ctx,R.string.weather_12);
			break;
		case 10:
			des = getWeatherResources(ctx,R.string.weather_10);
			break;
		case 11:
			des = getWeatherResources(ctx,R.string.weather_11);
			break;
		case 13:
			des = getWeatherResources(ctx,R.string.weather_13);
			break;
		case 14:
			des = getWeatherResources(ctx,R.string.weather_14);
			break;
		case 15:
			des = getWeatherResources(ctx,R.string.weather_15);
			break;
		case 16:
			des = getWeatherResources(ctx,R.string.weather_16);
			break;
		case 17:
			des = getWeatherResources(ctx,R.string.weather_17);
			break;
		case 18:
			des = getWeatherResources(ctx,R.string.weather_18);
			break;
		case 19:
			// Codes 19, 22, 24, 180, 200 and 210 all resolve to the same weather_22 string.
			des = getWeatherResources(ctx,R.string.weather_22);
			break;
		case 20:
			des = getWeatherResources(ctx,R.string.weather_20);
			break;
		case 21:
			des = getWeatherResources(ctx,R.string.weather_21);
			break;
		case 22:
			des = getWeatherResources(ctx,R.string.weather_22);
			break;
		case 24:
			des = getWeatherResources(ctx,R.string.weather_22);
			break;
		case 26:
			des = getWeatherResources(ctx,R.string.weather_26);
			break;
		case 27:
			des = getWeatherResources(ctx,R.string.weather_27);
			break;
		case 28:
			des = getWeatherResources(ctx,R.string.weather_28);
			break;
		case 29:
			des = getWeatherResources(ctx,R.string.weather_29);
			break;
		case 30:
			des = getWeatherResources(ctx,R.string.weather_30);
			break;
		case 31:
			des = getWeatherResources(ctx,R.string.weather_31);
			break;
		case 32:
			des = getWeatherResources(ctx,R.string.weather_32);
			break;
		case 33:
			des = getWeatherResources(ctx,R.string.weather_33);
			break;
		case 34:
			des = getWeatherResources(ctx,R.string.weather_34);
			break;
		case 35:
			des = getWeatherResources(ctx,R.string.weather_35);
			break;
		case 37:
			des = getWeatherResources(ctx,R.string.weather_37);
			break;
		case 38:
			des = getWeatherResources(ctx,R.string.weather_38);
			break;
		case 39:
			des = getWeatherResources(ctx,R.string.weather_39);
			break;
		case 40:
			des = getWeatherResources(ctx,R.string.weather_40);
			break;
		case 41:
			// Codes 41 and 42 reuse the weather_20 and weather_15 strings, and 46 below reuses
			// weather_14.
			des = getWeatherResources(ctx,R.string.weather_20);
			break;
		case 42:
			des = getWeatherResources(ctx,R.string.weather_15);
			break;
		case 43:
			des = getWeatherResources(ctx,R.string.weather_43);
			break;
		case 44:
			des = getWeatherResources(ctx,R.string.weather_44);
			break;
		case 45:
			des = getWeatherResources(ctx,R.string.weather_12);
			break;
		case 46:
			des = getWeatherResources(ctx,R.string.weather_14);
			break;
		case 47:
			des = getWeatherResources(ctx,R.string.weather_47);
			break;
			case 180:
				des = getWeatherResources(ctx,R.string.weather_22);
				break;
			case 200:
				des = getWeatherResources(ctx,R.string.weather_22);
				break;
			case 210:
				des = getWeatherResources(ctx,R.string.weather_22);
				break;
			default:
				// This is the same marker a failed resource lookup returns, so callers cannot tell
				// an unknown code from a missing string.
				des = "- -";
				break;
		}
		return des;
	}

	/** 根据天气状态获取图标，夜间使用月亮图标 */
	public static View getWeatherIcon (Activity ctx, int status) {
		// Each call builds one instance of all eleven skycons views with a null attribute set and
		// returns one of them. The returned View is therefore always new and is never shared
		// between calls.
		CloudView cloudView = new CloudView(ctx, null);
		CloudFogView cloudFogView = new CloudFogView(ctx, null);
		WindView windView = new WindView(ctx, null);
		CloudRainView cloudRainView = new CloudRainView(ctx, null);
		CloudSnowView cloudSnowView = new CloudSnowView(ctx, null);
		CloudThunderView cloudThunderView = new CloudThunderView(ctx, null);
		SunView sunView = new SunView(ctx, null);
		MoonView moonView = new MoonView(ctx, null);
		CloudSunView cloudSunView = new CloudSunView(ctx, null);
		CloudMoonView cloudMoonView = new CloudMoonView(ctx, null);
		CloudHvRainView cloudHvRainView = new CloudHvRainView(ctx, null);
		
		
		// The night check covers only the groups whose backgrounds are cloudy_day (27–30, 44) and
		// fine_day (31–34). For example, code 32 at 22:00 returns the MoonView. Code 8 at night
		// matches no case here and falls through to its daytime icon below.
		if (isNight(System.currentTimeMillis())) {
			switch (status) {
			case 44:
			case 27:
			case 28:
			case 29:
			case 30:
				return cloudMoonView;
			case 31:
			case 32:
			case 33:
			case 34:
				return moonView;
			}
		}

		// This table serves daytime and every other code at night. Codes 0, 2, 19, 180, 200 and
		// 210 share WindView. Codes 1, 9, 11, 40 and 45 share CloudHvRainView.
		switch (status) {
		case 0:
		case 2:
			return windView;

		case 1:
			return cloudHvRainView;

		case 4:
		case 37:
		case 38:
		case 39:
		case 47:
			return cloudThunderView;
		case 41:
		case 42:
		case 43:
		case 46:
		case 5:
		case 6:
		case 7:
		case 13:
		case 14:
		case 15:
		case 16:
			return cloudSnowView;
		case 9:
			return cloudHvRainView;
		case 40:
			return cloudHvRainView;
		case 45:
			return cloudHvRainView;
		case 8:
		case 10:
		case 17:
		case 18:
		case 35:
			return cloudRainView;
		case 22:
			return cloudView;
		case 20:
		case 21:
			return cloudFogView;
		case 19:
			return windView;
		case 11:
			return cloudHvRainView;
		case 26:
			return cloudView;
		case 24:
			return cloudView;
		case 31:
		case 32:
		case 33:
		case 34:
			return sunView;
		case 27:
		case 28:
		case 29:
		case 30:
		case 44:
			return cloudSunView;
		case 180:
			return windView;
		case 200:
			return windView;
		case 210:
			return windView;
		// Any unlisted code, such as 3 or 25, gets the plain CloudView, the same icon as 22, 24
		// and 26.
		default:
			return cloudView;
		}
	}
	
   /**
    * Reports night when the current device clock hour, formatted as 24-hour "HH" in the default
    * time zone, is 18 or later or 6 or earlier. For example, 06:59 gives 6 and counts as night,
    * while 07:00 gives 7 and does not.
    */
   public static boolean isNight(long time) {
	   boolean night =false;
	   int timeHour = 0;
	   SimpleDateFormat df = new SimpleDateFormat("HH");//设置日期格式
	   String timeStr = df.format(new Date(System.currentTimeMillis()));
	 
	   try {
		 // If parsing throws, the stack trace is printed and night stays false, so every caller
		 // falls back to its daytime images.
		 timeHour =Integer.parseInt(timeStr);
		  if(timeHour >= 18 || timeHour <= 6){
			  night = true;
		  }
	   } catch (NumberFormatException e) {
		e.printStackTrace();
	   }
	  
      return night;
   }
   
   /**默认大图*/
   public static  int  getRawNormalBg(int status){
	   int bgResId = R.raw.bg_rain;
	   // Night overrides return directly, using the same groups as getWeatherIcon: 27–30 and 44
	   // get bg_cloudy_night, and 31–34 get bg_fine_night. Every other code uses the day table
	   // below at any hour.
	   if(isNight(System.currentTimeMillis())){
		   switch (status) {
			case 27:
			case 28:
			case 29:
			case 30:
			case 44:
				return R.raw.bg_cloudy_night;
			case 31:
			case 32:
			case 33:
			case 34:
				return  R.raw.bg_fine_night;
		   }
	   }
	  // Codes 0 and 2 share the thunder-storm background with 4, 37–39 and 47, while
	  // getWeatherIcon gives them WindView rather than the thunder icon.
	  switch (status) {
	  	case 0:
		case 2:
		case 4:
		case 37:
		case 38:
		case 39:
		case 47:
			bgResId =  R.raw.bg_thunder_storm;
			break;
		
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 17:
		case 18:
		case 35:
		case 40:
		case 45:
			bgResId =  R.raw.bg_rain;
			break;
		case 41:
		case 42:
		case 43:
		case 46:
		case 13:
		case 14:
		case 15:
		case 16:
			bgResId =  R.raw.bg_snow;
			break;
		case 19:
		case 180:
		case 200:
		case 210:
			bgResId =  R.raw.bg_sand_storm;
			break;
		case 20:
		case 21:
			bgResId =  R.raw.bg_fog;
			break;
		case 22:
		case 24:
			bgResId =  R.raw.bg_haze;
			break;
		case 26:
			bgResId =  R.raw.bg_overcast;
			break;
		// 多云
		case 27:
		case 28:
		case 29:
		case 30:
		case 44:
			bgResId =  R.raw.bg_cloudy_day;
			break;
		// 晴
		case 31:
		case 32:
		case 33:
		case 34:
			bgResId =  R.raw.bg_fine_day;
			break;
		default:
			bgResId = R.raw.bg_na;
			break;
		}
	  	return bgResId;
   }
   
   /**模糊大图*/
   public static  int  getRawBlurBg(int status){
	   int bgResId = R.raw.bg_rain_blur;
	   // Same night groups and day table as getRawNormalBg, returning the _blur counterpart of
	   // each image. To keep the sharp and blurred backgrounds matched, a change to one table has
	   // to be made in both.
	   if(isNight(System.currentTimeMillis())){
		   switch (status) {
			case 27:
			case 28:
			case 29:
			case 30:
			case 44:
				return R.raw.bg_cloudy_night_blur;
			case 31:
			case 32:
			case 33:
			case 34:
				return  R.raw.bg_fine_night_blur;
		   }
	   }
	  switch (status) {
	  	case 0:
		case 2:
		case 4:
		case 37:
		case 38:
		case 39:
		case 47:
			bgResId =  R.raw.bg_thunder_storm_blur;
			break;
		
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 17:
		case 18:
		case 35:
		case 40:
		case 45:
			bgResId =  R.raw.bg_rain_blur;
			break;
		case 41:
		case 42:
		case 43:
		case 46:
		case 13:
		case 14:
		case 15:
		case 16:
			bgResId =  R.raw.bg_snow_blur;
			break;
		case 19:
		// Here 180, 200 and 210 join 19 for the sand-storm blur image.
		case 180:
		case 200:
		case 210:
			bgResId =  R.raw.bg_sand_storm_blur;
			break;
		case 20:
		case 21:
			bgResId =  R.raw.bg_fog_blur;
			break;
		case 22:
		case 24:
			bgResId =  R.raw.bg_haze_blur;
			break;
		case 26:
			bgResId =  R.raw.bg_overcast_blur;
			break;
		// 多云
		case 27:
		case 28:
		case 29:
		case 30:
		case 44:
			bgResId =  R.raw.bg_cloudy_day_blur;
			break;
		// 晴
		case 31:
		case 32:
		case 33:
		case 34:
			bgResId =  R.raw.bg_fine_day_blur;
			break;
		default:
			// Unlisted codes get bg_na_blur, the blurred match of the normal table's default.
			bgResId = R.raw.bg_na_blur;
			break;
		}
	  	return bgResId;
   }

	/** 按数值区间获取描述 */
	public static  String getClothingIndex (Activity ctx, int temperature) {
		// Tests run from the top down, so each later lower bound alone decides the band: 28 and
		// up, 24–27, 21–23, 18–20, 15–17, 11–14, 6–10 and below 6. For example, 25 returns c_to_2
		// and -3 returns c_to_8.
		if (temperature >= 28) {
			return getString(ctx, R.string.c_to_1);
		} else if (temperature < 28 && temperature >= 24) {
			return getString(ctx, R.string.c_to_2);
		} else if (temperature < 24 && temperature >= 21) {
			return getString(ctx, R.string.c_to_3);
		} else if (temperature < 21 && temperature >= 18) {
			return getString(ctx, R.string.c_to_4);
		} else if (temperature < 18 && temperature >= 15) {
			return getString(ctx, R.string.c_to_5);
		} else if (temperature < 15 && temperature >= 11) {
			return getString(ctx, R.string.c_to_6);
		} else if (temperature < 11 && temperature >= 6) {
			return getString(ctx, R.string.c_to_7);
		} else if (temperature < 6) {
			return getString(ctx, R.string.c_to_8);
		}
		return "- -";
	}

	/** 按天气状态获取描述 */
	public static  String getInsolationIndex (Activity ctx, int status) {
		// Despite the many cases there are only three results. z_to_1 covers 31–34 and every
		// unlisted code. z_to_2 covers 26, 27–30 and 44. z_to_3 covers every other listed code;
		// for example, 8 gives z_to_3.
		String des = "";
		switch (status) {
		case 0:
		case 2:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 1:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 4:
		case 37:
		case 38:
		case 39:
		case 47:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 41:
		case 46:
		case 5:
		case 6:
		case 7:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 8:
		case 10:
		case 17:
		case 18:
		case 35:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 9:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 40:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 45:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 15:
		case 43:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 13:
		case 14:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 16:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 42:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 22:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 24:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 20:
		case 21:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 19:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 11:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 26:
			des = getString(ctx, R.string.z_to_2);
			break;
		case 31:
		case 32:
		case 33:
		case 34:
			des = getString(ctx, R.string.z_to_1);
			break;
		case 27:
		case 28:
		case 29:
		case 30:
		case 44:
			des = getString(ctx, R.string.z_to_2);
			break;
		case 180:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 200:
			des = getString(ctx, R.string.z_to_3);
			break;
		case 210:
			des = getString(ctx, R.string.z_to_3);
			break;
		default:
			// Unlisted codes such as 3 or 12 get z_to_1, the same string as 31–34, rather than a
			// placeholder.
			des = getString(ctx, R.string.z_to_1);
		}
		return des;
	}

	/** 按天气状态获取描述 */
	public static  String getSportIndex (Activity ctx, int status) {
		// This uses the same three-way grouping as getInsolationIndex with the y_to strings: y_to_1
		// for 31–34 and unlisted codes, y_to_2 for 26, 27–30 and 44, and y_to_3 for the rest.
		String des = "";
		switch (status) {
		case 0:
		case 2:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 1:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 4:
		case 37:
		case 38:
		case 39:
		case 47:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 41:
		case 46:
		case 5:
		case 6:
		case 7:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 8:
		case 10:
		case 17:
		case 18:
		case 35:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 9:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 40:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 45:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 15:
		case 43:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 13:
		case 14:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 16:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 42:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 22:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 24:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 20:
		case 21:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 19:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 11:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 26:
			des = getString(ctx, R.string.y_to_2);
			break;
		case 31:
		case 32:
		case 33:
		case 34:
			des = getString(ctx, R.string.y_to_1);
			break;
		case 27:
		case 28:
		case 29:
		case 30:
		case 44:
			des = getString(ctx, R.string.y_to_2);
			break;
		case 180:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 200:
			des = getString(ctx, R.string.y_to_3);
			break;
		case 210:
			des = getString(ctx, R.string.y_to_3);
			break;
		default:
			// Unlisted codes take y_to_1 here, matching the default in getInsolationIndex.
			des = getString(ctx, R.string.y_to_1);
		}
		return des;
	}

	/** 按两值之差获取描述 */
	public static  String getComfortIndex (Activity ctx, int high, int low) {
		// The band is chosen from the difference of the two inputs: 25 and up gives g_to_4, 10–24
		// gives g_to_3, 5–9 gives g_to_2 and below 5 gives g_to_1. For example, high 30 and low 18
		// give 12, which returns g_to_3. When low exceeds high, the negative difference lands in
		// the g_to_1 branch.
		int v = high - low;
		if (v >= 25) {
			return getString(ctx, R.string.g_to_4);
		} else if (v < 25 && v >= 10) {
			return getString(ctx, R.string.g_to_3);
		} else if (v < 10 && v >= 5) {
			return getString(ctx, R.string.g_to_2);
		} else if (v < 5) {
			return getString(ctx, R.string.g_to_1);
		}
		return "- -";
	}


	/**
	 * Shared lookup for getClothingIndex, getInsolationIndex, getSportIndex and getComfortIndex.
	 * It takes an Activity, while getWeatherResources takes a Context, but the fallback is the
	 * same: any exception from getString, such as for an unknown strId, is swallowed and "- -" is
	 * returned.
	 */
	public static  String getString (Activity ctx, int strId) {
		String des = "- -";
		try {
			des = ctx.getResources().getString(strId);
		} catch (Exception e) {
		}
		return des;
	}
}
