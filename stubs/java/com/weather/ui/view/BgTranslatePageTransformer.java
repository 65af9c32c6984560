/*
 * Stand-in for com.weather.ui.view.BgTranslatePageTransformer (weather UI views): a ViewPager page
 * transformer giving a parallax scroll. While a page is within one page of the centre, its first
 * child (the page's background/content) moves against the scroll at half the page width per page,
 * and fades a little towards the edges; pages further off are reset.
 */
package com.weather.ui.view;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class BgTranslatePageTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View page, float position) {
		if (!(page instanceof ViewGroup) || ((ViewGroup) page).getChildCount() == 0) {
			return;
		}
		View target = ((ViewGroup) page).getChildAt(0);
		if (position > -1 && position < 1) {
			target.setTranslationX(-position * page.getWidth() / 2f);
			target.setAlpha(1f - Math.abs(position) * 0.3f);
		} else {
			target.setTranslationX(0);
			target.setAlpha(1f);
		}
	}
}
