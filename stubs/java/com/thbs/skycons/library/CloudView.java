/*
 * Stand-in for com.thbs.skycons.library.CloudView (animated weather icon, cloud): a solid
 * rounded bar in its own colour (see SkyconShapeView).
 */
package com.thbs.skycons.library;

import android.content.Context;
import android.util.AttributeSet;

public class CloudView extends SkyconShapeView {

	public CloudView(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFF90A4AE, false);
	}
}
