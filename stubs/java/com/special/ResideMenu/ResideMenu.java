/*
 * Stand-in for com.special.ResideMenu.ResideMenu (side menu library).
 * attachToActivity moves the activity's content (the children of android.R.id.content) into this
 * layout, above a background picture and a menu layer. The menu panel is the activity's view
 * with the id name "dl" (looked up by name, since a library cannot see the app's R); it is moved
 * into the menu layer, hidden while closed and shown while open. openMenu scales the content by the
 * scale value towards the right edge, baring the panel on the left; a tap on the scaled content
 * closes the menu again. Touches that start in an ignored view are always left to that view.
 */
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ResideMenu extends FrameLayout {

	public static final int DIRECTION_LEFT = 0;
	private static final long DURATION = 250;

	private final ImageView background;
	private final FrameLayout menuLayer;
	private final FrameLayout content;
	private View menuPanel;
	private final List<View> ignoredViews = new ArrayList<View>();
	private float scaleValue = 0.5f;
	private boolean opened;
	private boolean ignoreGesture;
	private boolean closeOnUp;

	public ResideMenu(Context context) {
		super(context);
		background = new ImageView(context);
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		menuLayer = new FrameLayout(context);
		content = new FrameLayout(context);
		addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(menuLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void attachToActivity(Activity activity) {
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		while (root.getChildCount() > 0) {
			View child = root.getChildAt(0);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			root.removeViewAt(0);
			content.addView(child, lp != null ? lp
					: new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		int id = activity.getResources().getIdentifier("dl", "id", activity.getPackageName());
		menuPanel = id != 0 ? activity.findViewById(id) : null;
		if (menuPanel != null) {
			((ViewGroup) menuPanel.getParent()).removeView(menuPanel);
			menuLayer.addView(menuPanel, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
			menuPanel.setVisibility(View.GONE);
		}
	}

	public void setBackground(int resId) {
		background.setImageResource(resId);
	}

	public void setScaleValue(float scaleValue) {
		this.scaleValue = scaleValue;
	}

	public void addIgnoredView(View v) {
		ignoredViews.add(v);
	}

	public boolean isOpened() {
		return opened;
	}

	public void openMenu(int direction) {
		opened = true;
		int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		// Scaling about a point 1.5 widths to the right puts the content's left edge at
		// 1.5 * w * (1 - scale): that strip is the panel's.
		content.setPivotX(w * 1.5f);
		content.setPivotY(h * 0.5f);
		if (menuPanel != null) {
			menuPanel.getLayoutParams().width = (int) (w * 1.5f * (1 - scaleValue));
			menuPanel.setVisibility(View.VISIBLE);
			menuPanel.requestLayout();
			menuPanel.setAlpha(0f);
			menuPanel.animate().alpha(1f).setDuration(DURATION).start();
		}
		content.animate().scaleX(scaleValue).scaleY(scaleValue).setDuration(DURATION).start();
	}

	public void closeMenu() {
		opened = false;
		content.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (!opened && menuPanel != null) {
					menuPanel.setVisibility(View.GONE);
				}
			}
		}).start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			ignoreGesture = inIgnoredView(ev);
			closeOnUp = opened && !ignoreGesture && inContent(ev);
		}
		return !ignoreGesture && closeOnUp;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (closeOnUp) {
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				closeOnUp = false;
				closeMenu();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean inIgnoredView(MotionEvent ev) {
		Rect r = new Rect();
		int[] loc = new int[2];
		getLocationInWindow(loc);
		int x = (int) ev.getX() + loc[0];
		int y = (int) ev.getY() + loc[1];
		for (View v : ignoredViews) {
			// getGlobalVisibleRect gives window coordinates, scaling included.
			if (v.isShown() && v.getGlobalVisibleRect(r) && r.contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	private boolean inContent(MotionEvent ev) {
		float left = content.getLeft() + content.getPivotX() * (1 - content.getScaleX());
		float top = content.getTop() + content.getPivotY() * (1 - content.getScaleY());
		float right = left + content.getWidth() * content.getScaleX();
		float bottom = top + content.getHeight() * content.getScaleY();
		return ev.getX() >= left && ev.getX() < right && ev.getY() >= top && ev.getY() < bottom;
	}
}
