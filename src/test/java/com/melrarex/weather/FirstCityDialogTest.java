package com.melrarex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

public class FirstCityDialogTest extends CityTestBase {

	/** Opens MainActivity with no city, as WelcomeActivity leaves it, and answers the dialog. */
	private static MainActivity answer(String input) throws Exception {
		// Loads the app's city list from an empty database, so the screen starts without cities.
		WeatherApplication.init();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(input);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posts before the caller inspects the dialogs.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Test
	public void searchedCityChosenFromListIsAdded() throws Exception {
		MainActivity main = answer("bai");
		final AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		// Waits past both the input dialog and the search spinner for the list of matches.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != input
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("Mumbai (India)", "Dubai (United Arab Emirates)"), Arrays.asList(chooser.getItems()));
		chooser.clickOnItem(0);
		waitFor(() -> WeatherApplication.getInstance().isExistCity("2295411"));
		assertEquals(Arrays.asList("2295411"), ids(db().getAllCities()));
		assertFalse(main.isFinishing());
		// the side menu that opens lists the added city
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		// Waits until the drawer is shown and the menu has exactly one row.
		waitFor(() -> main.findViewById(R.id.dl).isShown() && menu.getChildCount() == 1);
		assertEquals("Mumbai", WeatherPagesTest.text(menu.getChildAt(0), R.id.item_city_name));
	}

	@Test
	public void emptyInputCloses() throws Exception {
		assertTrue(answer("").isFinishing());
	}

	/** Cancelling the search spinner closes the screen, as a failed search does. */
	@Test
	public void cancelledSearchCloses() throws Exception {
		// A do-nothing executor keeps the search task from ever running, which leaves its spinner
		// up to be cancelled.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		MainActivity main = answer("bai");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
