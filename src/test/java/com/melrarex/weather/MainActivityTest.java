/*
 * Tests MainActivity with one saved city, Shenzhen, on page 0: sharing the page, the step-by-step
 * guide shown on first start, and pressing back twice to exit. The share tests read the chooser
 * intent the activity starts. The guide test follows the showcase preference and the pager's alpha
 * across four button presses.
 */
package com.melrarex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.melrarex.weather.config.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivityTest extends AppTest {
	private MainActivity a;

	@Before
	public void open() throws Exception {
		// Each test starts from a fresh install holding only this city, which is why the guide is
		// still due.
		addCity("2161853", "Shenzhen");
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		WeatherPagesTest.page(a, 0);
	}

	@Test
	public void shareSendsTextAndScreenshot() throws Exception {
		a.findViewById(R.id.shareButton).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = nextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
		day.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		assertEquals(day.format(new Date()) + ",Shenzhen,Sunny,18°", send.getStringExtra(Intent.EXTRA_TEXT));
		File shot = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The stream Uri is a file path, and that file must hold a non-empty screenshot.
		assertTrue(shot.length() > 0);
	}

	/** A page whose weather has not come yet shares nothing instead of crashing. */
	@Test
	public void shareWithoutWeatherDoesNothing() throws Exception {
		a.mPagerAdapter.getItem(0).forecast = null;
		// Background tasks run inline, so any work the click starts finishes before the check.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		a.findViewById(R.id.shareButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).peekNextStartedActivity());
	}

	@Test
	public void guideStepsThenNeverAgain() throws Exception {
		waitFor(() -> a.findViewById(R.id.showcase_button) != null);
		View pager = a.findViewById(R.id.main_pager);
		// The pager is dimmed to 0.2 while the guide is up and returns to 1 after the fourth step.
		assertEquals(0.2f, pager.getAlpha(), 0.001f);
		for (int step = 0; step < 4; step++) {
			assertTrue(PreferenceUtils.getBoolean(a, "showcase"));
			a.findViewById(R.id.showcase_button).performClick();
			// A second of looper time lets each step's transition finish before the next press.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertFalse(PreferenceUtils.getBoolean(a, "showcase"));
		assertEquals(1f, pager.getAlpha(), 0.001f);
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Three seconds of looper time would be enough for the guide to appear if it were still
		// due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(again.findViewById(R.id.showcase_button));
	}

	@Test
	public void backTwiceWithinThreeSecondsExits() throws Exception {
		a.onBackPressed();
		assertEquals(a.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// A real sleep past the three-second window, so the next press counts as a first press
		// again.
		Thread.sleep(3100);
		ShadowToast.reset();
		a.onBackPressed();
		assertEquals(a.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
