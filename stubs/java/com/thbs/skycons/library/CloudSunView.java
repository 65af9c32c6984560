/*
 * Stand-in for com.thbs.skycons.library.CloudSunView (animated weather icon, cloud and sun): a solid
 * rounded bar in its own colour (see SkyconShapeView).
 */
package com.thbs.skycons.library;

import android.content.Context;
import android.util.AttributeSet;

public class CloudSunView extends SkyconShapeView {

	public CloudSunView(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFFFF8A65, false);
	}
}
