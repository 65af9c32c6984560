/*
 * Covers the suggestion flow. SuggestActivity rejects empty input; on submit it starts
 * CityUpdateService with the suggestupload action and finishes. The test runs that service until
 * it stops itself, then opens FeedbackListActivity from the action bar. The list must show the
 * sent question first, followed by the entries the server already holds, with answered entries
 * showing their answer text. A device id with no stored suggestions leaves the list without an
 * adapter and shows the nodata text.
 */
package com.melrarex.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

public class SuggestionsTest extends CityTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The list's adapter is set later than setup, so callers wait for it before reading rows.
	 */
	private FeedbackListActivity list(Intent intent) {
		return Robolectric.buildActivity(FeedbackListActivity.class, intent).setup().get();
	}

	@Test
	public void sendThenListOwnSuggestionsNewestFirst() throws Exception {
		SuggestActivity a = Robolectric.buildActivity(SuggestActivity.class).setup().get();
		a.findViewById(R.id.submit_btn).performClick();
		// Empty input gives the input_null toast and starts no service.
		assertEquals(app.getString(R.string.input_null), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedService());

		((EditText) a.findViewById(R.id.suggest_edittext)).setText("Please add an hourly forecast");
		a.findViewById(R.id.submit_btn).performClick();
		assertTrue(a.isFinishing());
		// A non-empty submit finishes the activity and leaves exactly this service intent to pick
		// up.
		Intent send = shadowOf(app).getNextStartedService();
		assertEquals("com.melrarex.weather.suggestupload", send.getAction());
		// The service is started by hand and awaited until it stops itself, so the upload is done
		// before the list is fetched.
		ServiceController<CityUpdateService> sc = Robolectric.buildService(CityUpdateService.class, send).create().startCommand(0, 1);
		waitFor(() -> shadowOf(sc.get()).isStoppedBySelf());

		// The action bar's custom view is the control that opens the feedback list.
		a.getActionBar().getCustomView().performClick();
		Intent open = nextStartedActivity();
		assertEquals(FeedbackListActivity.class.getName(), open.getComponent().getClassName());
		ListView lv = (ListView) list(open).findViewById(R.id.activity_group_application_list);
		waitFor(() -> lv.getAdapter() != null);
		ListAdapter ad = lv.getAdapter();
		// The new question plus three entries already on the server give four rows, newest first.
		assertEquals(4, ad.getCount());
		View first = ad.getView(0, null, lv);
		assertEquals("Question: Please add an hourly forecast", text(first, R.id.txt_comment_content));
		assertEquals(app.getString(R.string.userquestions_2), text(first, R.id.txt_comment_fag));
		// An unanswered entry shows an empty answer line and the userquestions_2 label; an
		// answered one shows userquestions_1 and an "Answer: " line.
		assertEquals("", text(first, R.id.txt_comment_get));
		View answered = ad.getView(3, null, lv);
		assertEquals("Question: Please add a weather widget with a smaller size.", text(answered, R.id.txt_comment_content));
		assertEquals(app.getString(R.string.userquestions_1), text(answered, R.id.txt_comment_fag));
		assertEquals("Answer: Thanks, a smaller widget is planned for a later version.", text(answered, R.id.txt_comment_get));
	}

	@Test
	public void deviceWithoutSuggestionsShowsNoData() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000009");
		ShadowContextImpl base = Shadow.extract(app.getBaseContext());
		// The same TelephonyManager, with its device id set, is also served under the names
		// "phone1" and "phone2", so each of those lookups returns this id.
		base.setSystemService("phone1", tm);
		base.setSystemService("phone2", tm);
		FeedbackListActivity a = list(new Intent(app, FeedbackListActivity.class));
		TextView empty = (TextView) a.findViewById(R.id.llEmptyTextView);
		waitFor(() -> app.getString(R.string.nodata).equals(empty.getText().toString()));
		// With no rows to show, the adapter is never set.
		assertEquals(null, ((ListView) a.findViewById(R.id.activity_group_application_list)).getAdapter());
	}
}
