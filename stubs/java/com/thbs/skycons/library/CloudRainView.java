/*
 * Stand-in for com.thbs.skycons.library.CloudRainView (animated weather icon, rain): a solid
 * rounded bar in its own colour (see SkyconShapeView).
 */
package com.thbs.skycons.library;

import android.content.Context;
import android.util.AttributeSet;

public class CloudRainView extends SkyconShapeView {

	public CloudRainView(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFF42A5F5, false);
	}
}
