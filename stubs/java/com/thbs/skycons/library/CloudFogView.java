/*
 * Stand-in for com.thbs.skycons.library.CloudFogView (animated weather icon, fog): a solid
 * rounded bar in its own colour (see SkyconShapeView).
 */
package com.thbs.skycons.library;

import android.content.Context;
import android.util.AttributeSet;

public class CloudFogView extends SkyconShapeView {

	public CloudFogView(Context context, AttributeSet attrs) {
		super(context, attrs, 0xFFCFD8DC, false);
	}
}
