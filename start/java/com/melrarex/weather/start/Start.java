/*
 * The start: runs the app in Robolectric, its host, as a fresh install. It starts the stand-in
 * server, launches the launcher activity, lets the clock and the main looper run, follows each
 * activity that the app starts until the app rests, and saves a PNG of every screen it reaches
 * under target/screens/. It does the host's part only and asserts nothing.
 */
package com.melrarex.weather.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.melrarex.weather.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.server.StandInServer;

public class Start {

	public static void main(String[] args) throws Exception {
		StandInServer.start();
		Result result = JUnitCore.runClasses(Host.class);
		StandInServer.stop();
		if (!result.wasSuccessful()) {
			System.out.println(result.getFailures());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {
		private int screens;

		@Test
		public void run() throws Exception {
			Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().visible().get();
			save(activity);
			// The app rests once ten seconds of its clock pass without a new activity.
			for (int quiet = 0; quiet < 20; quiet++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				Thread.sleep(100);
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class);
					activity = Robolectric.buildActivity(type, next).setup().visible().get();
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
					save(activity);
					quiet = 0;
				}
			}
		}

		private void save(Activity activity) throws Exception {
			View view = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
					Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File file = new File("target/screens", (++screens) + "-" + activity.getClass().getSimpleName() + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: " + file.getAbsolutePath());
		}
	}
}
