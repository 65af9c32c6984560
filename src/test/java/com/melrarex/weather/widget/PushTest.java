/*
 * Tests push messages end to end against a widget. The push helper acts as the push service by
 * broadcasting a JSON message. The test then takes the service start that the receiver asks for,
 * checks what was written to the database, and runs WeatherUpdateService itself so the widget's
 * notification line can be read and clicked. Expired messages must leave that line empty, and text
 * that is not JSON must start no service and store nothing. The Host shadow from WidgetTest is
 * what carries the pushed views into the widget's view.
 */
package com.melrarex.weather.widget;

import static com.melrarex.weather.widget.WidgetTest.app;
import static com.melrarex.weather.widget.WidgetTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.baidu.push.PushMessage;
import com.melrarex.weather.CityTestBase;
import com.melrarex.weather.R;
import com.melrarex.weather.SettingActivity;
import com.melrarex.weather.db.DBHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Config(shadows = WidgetTest.Host.class)
public class PushTest extends CityTestBase {

	/**
	 * Sends the broadcast that the push service would send, with the raw JSON in the
	 * message_string extra. The text is passed on as given, so malformed input reaches the
	 * receiver unchanged.
	 */
	private static void push(String json) {
		app().sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", json));
	}

	@Test
	public void pushedMessageIsStoredAndShownOnTheWidget() throws Exception {
		addCity("2161853", "Shenzhen");
		View v = WidgetTest.addWidget();
		// One day ahead in milliseconds (24 × 60 × 60 × 1000 = 86400000), so the message is still
		// valid while the test runs.
		long expired = System.currentTimeMillis() + 86400000L;
		push("{\"type\":1,\"expired\":" + expired + ",\"title\":\"Typhoon warning\",\"url\":\"http://forecast.example/typhoon\"}");
		// A one-element array lets the lambda below keep the intent it finds, since a lambda may
		// only capture effectively final locals.
		Intent[] start = new Intent[1];
		// getNextStartedService removes the intent from Robolectric's queue, so it is saved on the
		// first non-null result rather than polled again.
		waitFor(() -> (start[0] = shadowOf(app()).getNextStartedService()) != null);
		assertEquals(WeatherWidget4x4.ACTION_UPDATE_NOTIFICATION, start[0].getAction());
		// The message is read back before any service is built, so the row was written on the
		// receiver's path and not by the update.
		List<PushMessage> stored = DBHelper.getInstance(app()).getAllMessage();
		assertEquals("Typhoon warning", stored.get(0).title);
		// Robolectric does not run started services by itself, so the test builds one from the
		// captured intent and delivers the start.
		Robolectric.buildService(WeatherUpdateService.class, start[0]).create().startCommand(0, 1);
		// The widget is filled asynchronously, so the test polls until the title appears.
		waitFor(() -> "Typhoon warning".equals(text(v, R.id.notificaion)));
		v.findViewById(R.id.notificaion).performClick();
		Intent open = nextStartedActivity();
		// A type-1 message opens its url: the click fires an ACTION_VIEW intent whose data is that
		// url.
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://forecast.example/typhoon", open.getDataString());

		// a type-2 message shows its title; each start rotates to the next stored message, as the CHANGETEXT alarm does,
		// so one of two starts shows it (AsyncTask work runs in turn, so that no two results come in one idle)
		push("{\"type\":2,\"expired\":" + expired + ",\"title\":\"Check the widget city\",\"class\":\"com.melrarex.weather.SettingActivity\"}");
		waitFor(() -> (start[0] = shadowOf(app()).getNextStartedService()) != null);
		assertEquals(WeatherWidget4x4.ACTION_UPDATE_NOTIFICATION, start[0].getAction());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A single controller delivers each start to the same service instance instead of creating
		// a new one per start.
		ServiceController<WeatherUpdateService> service = Robolectric.buildService(WeatherUpdateService.class, start[0]).create();
		for (int i = 0; i < 2 && !"Check the widget city".equals(text(v, R.id.notificaion)); i++) {
			service.startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The assertion after the loop fails if neither of the two starts showed the type-2 title.
		assertEquals("Check the widget city", text(v, R.id.notificaion));
		v.findViewById(R.id.notificaion).performClick();
		// A type-2 message carries a class name instead of a url, and clicking it starts that
		// activity by component.
		assertEquals(SettingActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateWithOnlyExpiredMessagesShowsNothing() throws Exception {
		addCity("2161853", "Shenzhen");
		View v = WidgetTest.addWidget();
		// The expiry is one second in the past, so it has already passed when the update runs.
		push("{\"type\":1,\"expired\":" + (System.currentTimeMillis() - 1000) + ",\"title\":\"Old\",\"url\":\"http://forecast.example/old\"}");
		Intent[] start = new Intent[1];
		waitFor(() -> (start[0] = shadowOf(app()).getNextStartedService()) != null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a throw in the task reaches the test
		Robolectric.buildService(WeatherUpdateService.class, start[0]).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// An empty string, not the title "Old", shows that an expired message is skipped rather
		// than shown.
		assertEquals("", text(v, R.id.notificaion));
	}

	@Test
	public void messageThatIsNotJsonIsDropped() throws Exception {
		// No city or widget is set up, so only the receiver's handling of unparseable text is
		// exercised.
		push("not json");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedService());
		// With nothing stored, getAllMessage returns null here rather than an empty list.
		assertNull(DBHelper.getInstance(app()).getAllMessage());
	}
}
