/*
 * Stand-in for the shared drawing of the com.thbs.skycons.library icon views (animated weather
 * icons): each icon class here is one solid shape (a circle or a rounded cloud bar) in a colour of
 * its own, centred in the view; 100dp square when the layout leaves the size open.
 */
package com.thbs.skycons.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public abstract class SkyconShapeView extends View {

	private static final int DEFAULT_SIZE_DP = 100;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final boolean circle;
	private final RectF rect = new RectF();

	protected SkyconShapeView(Context context, AttributeSet attrs, int color, boolean circle) {
		super(context, attrs);
		this.circle = circle;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		float r = Math.min(w, h) * 0.4f;
		if (circle) {
			canvas.drawCircle(cx, cy, r, paint);
		} else {
			rect.set(cx - r, cy - r * 0.6f, cx + r, cy + r * 0.6f);
			canvas.drawRoundRect(rect, r * 0.6f, r * 0.6f, paint);
		}
	}
}
