/*
 * Stand-in for com.thbs.skycons.library.MoonView (animated weather icon, moon): a solid
 * circle in its own colour (see SkyconShapeView).
 */
package com.thbs.skycons.library;

import android.content.Context;
import android.util.AttributeSet;

public class MoonView extends SkyconShapeView {

	public MoonView(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFFFFF59D, true);
	}
}
