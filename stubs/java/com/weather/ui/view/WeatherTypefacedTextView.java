/*
 * Stand-in for com.weather.ui.view.WeatherTypefacedTextView (weather UI views): a TextView, usable
 * in layouts, drawn in a light sans-serif face.
 */
package com.weather.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class WeatherTypefacedTextView extends TextView {

	public WeatherTypefacedTextView(Context context) {
		this(context, null);
	}

	public WeatherTypefacedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public WeatherTypefacedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Typeface current = getTypeface();
		setTypeface(Typeface.create("sans-serif-light", current != null ? current.getStyle() : Typeface.NORMAL));
	}
}
