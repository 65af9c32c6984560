/*
 * Stand-in for com.thbs.skycons.library.CloudThunderView (animated weather icon, thunder): a solid
 * rounded bar in its own colour (see SkyconShapeView).
 */
package com.thbs.skycons.library;

import android.content.Context;
import android.util.AttributeSet;

public class CloudThunderView extends SkyconShapeView {

	public CloudThunderView(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFF7E57C2, false);
	}
}
