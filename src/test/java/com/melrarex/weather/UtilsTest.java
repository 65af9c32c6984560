/*
 * Checks three helpers. An uncaught exception is written to Weather/error.log on external storage,
 * Utils.getMoonStatus returns the lunar day for given dates, and SafeFormat parses leading-zero
 * fractions and turns null into zero.
 */
package com.melrarex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.melrarex.weather.util.SafeFormat;
import com.melrarex.weather.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import org.junit.Test;

public class UtilsTest extends AppTest {

	@Test
	public void crashIsLoggedToExternalStorage() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(), "Weather/error.log");
		// The exception escapes the thread uncaught, so it reaches the default uncaught-exception
		// handler; the log file appearing shows that handler writes it.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("widget crashed");
		});
		t.start();
		t.join();
		waitFor(() -> log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
				.contains("IllegalStateException: widget crashed"));
		// The stack trace names UtilsTest, because the throwing lambda is defined in this class.
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("UtilsTest"));
	}

	@Test
	public void moonDayIsTheLunarDayOfMonth() {
		// GregorianCalendar months are zero-based, so month 1 is February and 9 is October.
		assertEquals(1, Utils.getMoonStatus(new GregorianCalendar(2026, 1, 17)));
		assertEquals(15, Utils.getMoonStatus(new GregorianCalendar(2025, 9, 6)));
		assertEquals(15, Utils.getMoonStatus(new GregorianCalendar(2025, 7, 8)));
	}

	/** A value below one written with a leading zero keeps its fraction. */
	@Test
	public void leadingZeroFractionsParse() {
		assertEquals(0.5f, SafeFormat.getFloatFromString("0.5"), 0f);
		assertEquals(0.25, SafeFormat.getDoubleFromString("0.25"), 0);
		assertEquals(0, SafeFormat.getDoubleFromString(null), 0);
	}
}
