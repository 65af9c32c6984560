/*
 * Stand-in for com.thbs.skycons.library.CloudSnowView (animated weather icon, snow): a solid
 * rounded bar in its own colour (see SkyconShapeView).
 */
package com.thbs.skycons.library;

import android.content.Context;
import android.util.AttributeSet;

public class CloudSnowView extends SkyconShapeView {

	public CloudSnowView(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFFFFFFFF, false);
	}
}
