/*
 * Stand-in for com.thbs.skycons.library.SunView (animated weather icon, sun): a solid
 * circle in its own colour (see SkyconShapeView).
 */
package com.thbs.skycons.library;

import android.content.Context;
import android.util.AttributeSet;

public class SunView extends SkyconShapeView {

	public SunView(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFFFFC107, true);
	}
}
