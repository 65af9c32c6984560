/*
 * Stand-in for com.thbs.skycons.library.CloudHvRainView (animated weather icon, heavy rain): a solid
 * rounded bar in its own colour (see SkyconShapeView).
 */
package com.thbs.skycons.library;

import android.content.Context;
import android.util.AttributeSet;

public class CloudHvRainView extends SkyconShapeView {

	public CloudHvRainView(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFF1565C0, false);
	}
}
