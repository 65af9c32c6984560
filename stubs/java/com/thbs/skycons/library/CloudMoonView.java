/*
 * Stand-in for com.thbs.skycons.library.CloudMoonView (animated weather icon, cloud and moon): a solid
 * rounded bar in its own colour (see SkyconShapeView).
 */
package com.thbs.skycons.library;

import android.content.Context;
import android.util.AttributeSet;

public class CloudMoonView extends SkyconShapeView {

	public CloudMoonView(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFF9FA8DA, false);
	}
}
