/*
 * Lenient conversions of server text, mostly from JSON, into strings and numbers, plus
 * null-tolerant emptiness checks. The getXFromString helpers treat null, the text "null" and empty
 * text as empty, returning "" or 0. The putXToContentValues methods read a JSON field as text,
 * convert it through those helpers, store it under the same key and return it. The compare methods
 * run both sides through the same helpers, so null and "null" compare equal to "".
 */
package com.melrarex.weather.util;

import android.content.ContentValues;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安全的解析class。
 */
public class SafeFormat {
	
	public static boolean compareTwoString(String oldStr,String newStr){
		String string1 = SafeFormat.getStringFromString(oldStr);
		String string2 = SafeFormat.getStringFromString(newStr);
		return string1.equals(string2);	
	}
	
	/**
	 * Both sides go through getIntFromString, so "3.9" and "3" compare equal: the decimal is cut
	 * to 3.
	 */
	public static boolean compareTwoNumString(String oldStr,String newStr){
		int int1 = SafeFormat.getIntFromString(oldStr);
		int int2 = SafeFormat.getIntFromString(newStr);
		return int1 == int2;	
	}
	
	public static boolean compareTwoDoubleString(String oldStr,String newStr){
		double double1 = SafeFormat.getDoubleFromString(oldStr);
		double double2 = SafeFormat.getDoubleFromString(newStr);
		// Exact equality on the parsed doubles, so "1.0" and "1" both become 1.0 and compare
		// equal.
		return double1 == double2;	
	}
	
	public static boolean compareTwoInt(int old,int now) {
		return old == now;
	}
	
	
	/**
	 * 将从JSON对象中获得的值转换为String值，并放入cv中。
	 * jsonKey是jsonobj中对应列的索引。
	 * @param cv
	 * @param jsonobj
	 * @param jsonKey
	 */
	public static String putStringToContentValues(ContentValues cv,JSONObject jsonobj,String jsonKey){
		String str = null;
		try {
			// A missing key throws JSONException, which is only printed. In that case cv is left
			// unchanged and null is returned.
			str = getStringFromString(jsonobj.getString(jsonKey));
			cv.put(jsonKey, str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * 将从JSON对象中获得的值转换为Int值，并放入cv中。
	 * jsonKey是jsonobj中对应列的索引。
	 * @param cv
	 * @param jsonobj
	 * @param jsonKey
	 */
	public static int putIntToContentValues(ContentValues cv,JSONObject jsonobj,String jsonKey){
		int intNum = 0;
		try {
			// A missing key leaves cv unchanged and returns 0. Text that neither Integer nor
			// Double can parse throws NumberFormatException, which is not caught here.
			intNum = getIntFromString(jsonobj.getString(jsonKey));
			cv.put(jsonKey, intNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return intNum;
	}
	
	/**
	 * 将从JSON对象中获得的值转换为Float值，并放入cv中。
	 * jsonKey是jsonobj中对应列的索引。
	 * @param cv
	 * @param jsonobj
	 * @param jsonKey
	 */
	public static float putFloatToContentValues(ContentValues cv,JSONObject jsonobj,String jsonKey){
		float floatNum = 0;
		try {
			// Same flow as the int version, with a missing key giving 0. Unparsable text throws
			// NumberFormatException out of this method.
			floatNum = getFloatFromString(jsonobj.getString(jsonKey));
			cv.put(jsonKey, floatNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return floatNum;
	}
	
	/**
	 * 将从JSON对象中获得的值转换为Double值，并放入cv中。
	 * jsonKey是jsonobj中对应列的索引。
	 * @param cv
	 * @param jsonobj
	 * @param jsonKey
	 */
	public static double putDoubleToContentValues(ContentValues cv,JSONObject jsonobj,String jsonKey){
		double doubleNum = 0;
		try {
			doubleNum = getDoubleFromString(jsonobj.getString(jsonKey));
			cv.put(jsonKey, doubleNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return doubleNum;
	}
	
	
	public static float getFloatFromString(String str){
		float i = 0;
		// Null, "null" and "" give 0; other unparsable text throws NumberFormatException.
		if (str==null||str.equals("null")||str.equals("")) {
			i=0;
		}else {
			 i = Float.parseFloat(str);
		}
		return i;
	}
	
	public static int getIntFromString(String str){
		int i = 0;
		if (str==null||str.startsWith("0")||str.equals("null")||str.equals("")) {
			i=0;
		}else {
			try {
				 i = Integer.parseInt(str);
			} catch (Exception e) {
				e.printStackTrace();
				// Integer parsing failed, so decimal text like "12.8" is parsed as a double and
				// truncated toward zero, giving 12. If this parse also fails, the exception leaves
				// the method.
				i = (int) Double.parseDouble(str);
			}
		}
		return i;
	}
	
	public static double getDoubleFromString(String str){
		double i = 0;
		// Same guard as getFloatFromString: null, "null" and "" give 0.0.
		if (str==null||str.equals("null")||str.equals("")) {
			i=0;
		}else {
			 i = Double.parseDouble(str);
		}
		return i;
	}
	
	/**
	 * Only null and the exact text "null" are replaced by ""; anything else, including whitespace,
	 * is returned as is.
	 */
	public static String getStringFromString(String str){
		String dest = "";
		if (str == null) {
			dest = "";
		}else if (str.equals("null")) {
			dest = "";
		}else {
			dest = str;
		}
		return dest;
	}
	
    /**
     * @param target Note that a {@code null} value is considered empty.
     */
    public static boolean isEmpty(Collection target) {
        return target == null || target.isEmpty();
    }

    /**
     * @param target Note that a {@code null} value is considered empty.
     */
    public static boolean isEmpty(Map target) {
        return target == null || target.isEmpty();
    }

    /**
     * @param text Note that a {@code null} value is considered empty.
     */
    public static boolean isEmpty(CharSequence text) {
        // TextUtils.isEmpty treats null and zero-length text as empty, but whitespace-only text is
        // not empty.
        return TextUtils.isEmpty(text);
    }

    /**
     * @param textView Note that a {@code null} value is considered empty.
     */
    public static boolean isEmpty(TextView textView) {
        return textView == null || isEmpty(textView.getText());
    }
    
}
