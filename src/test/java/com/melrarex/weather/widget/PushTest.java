package com.melrarex.weather.widget;

import static com.melrarex.weather.widget.WidgetTest.app;
import static com.melrarex.weather.widget.WidgetTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.baidu.push.PushMessage;
import com.melrarex.weather.CityTestBase;
import com.melrarex.weather.R;
import com.melrarex.weather.db.DBHelper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(shadows = WidgetTest.Host.class)
public class PushTest extends CityTestBase {

	private static void push(String json) {
		app().sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", json));
	}

	@Test
	public void pushedMessageIsStoredAndShownOnTheWidget() throws Exception {
		addCity("2161853", "Shenzhen");
		View v = WidgetTest.addWidget();
		long expired = System.currentTimeMillis() + 86400000L;
		push("{\"type\":1,\"expired\":" + expired + ",\"title\":\"Typhoon warning\",\"url\":\"http://forecast.example/typhoon\"}");
		Intent[] start = new Intent[1];
		waitFor(() -> (start[0] = shadowOf(app()).getNextStartedService()) != null);
		assertEquals(WeatherWidget4x4.ACTION_UPDATE_NOTIFICATION, start[0].getAction());
		List<PushMessage> stored = DBHelper.getInstance(app()).getAllMessage();
		assertEquals("Typhoon warning", stored.get(0).title);
		Robolectric.buildService(WeatherUpdateService.class, start[0]).create().startCommand(0, 1);
		waitFor(() -> "Typhoon warning".equals(text(v, R.id.notificaion)));
		v.findViewById(R.id.notificaion).performClick();
		Intent open = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://forecast.example/typhoon", open.getDataString());
	}

	@Test
	public void messageThatIsNotJsonIsDropped() throws Exception {
		push("not json");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedService());
		assertNull(DBHelper.getInstance(app()).getAllMessage());
	}
}
