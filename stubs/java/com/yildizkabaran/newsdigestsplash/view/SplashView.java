/*
 * Stand-in for com.yildizkabaran.newsdigestsplash.view.SplashView (splash screen view): a plain
 * splash layer (solid colour unless the layout gives a background). splashAndDisappear runs a
 * ValueAnimator on the main thread that fades and enlarges the view, reporting onStart,
 * onUpdate(completion fraction) and onEnd to the listener, and hides the view (GONE) at the end.
 */
package com.yildizkabaran.newsdigestsplash.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SplashView extends FrameLayout {

	private static final long DURATION = 600;

	/** Told about the disappearing animation, on the main thread. */
	public interface ISplashListener {
		void onStart();

		void onUpdate(float completionFraction);

		void onEnd();
	}

	public SplashView(Context context) {
		this(context, null);
	}

	public SplashView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SplashView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		if (getBackground() == null) {
			setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
		}
		setClickable(true); // the splash takes the touches while it is shown
	}

	public void splashAndDisappear(final ISplashListener listener) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					splashAndDisappear(listener);
				}
			});
			return;
		}
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = animation.getAnimatedFraction();
				setAlpha(1f - f);
				setScaleX(1f + f * 0.5f);
				setScaleY(1f + f * 0.5f);
				if (listener != null) {
					listener.onUpdate(f);
				}
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (listener != null) {
					listener.onStart();
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				setVisibility(GONE);
				if (listener != null) {
					listener.onEnd();
				}
			}
		});
		animator.start();
	}
}
