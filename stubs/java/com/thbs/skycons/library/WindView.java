/*
 * Stand-in for com.thbs.skycons.library.WindView (animated weather icon, wind): a solid
 * rounded bar in its own colour (see SkyconShapeView).
 */
package com.thbs.skycons.library;

import android.content.Context;
import android.util.AttributeSet;

public class WindView extends SkyconShapeView {

	public WindView(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFF4DD0E1, false);
	}
}
