package com.melrarex.weather;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends AppTest {
	@Test
	public void welcomeWithCityOpensMain() throws Exception {
		addCity("2161853", "Shenzhen");
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		waitFor(() -> {
			Intent next = nextStartedActivity();
			if (next != null) {
				assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
				return true;
			}
			return false;
		});
	}
}
