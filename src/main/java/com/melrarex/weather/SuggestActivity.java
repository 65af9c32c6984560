/*
 * Collects suggestion text and passes it to CityUpdateService with the suggestupload action, then
 * closes. The action bar's right widget opens FeedbackListActivity to show earlier submissions.
 */
package com.melrarex.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hwdroid.widget.ActionBar.ActionBarView;

public class SuggestActivity extends BaseActivity implements View.OnClickListener {

	private EditText contentEdit;
	private Button submitBtn;
	private Toast mToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBackKey(true);
		setTitle2(getResources().getString(R.string.setting_suggest));
		setActivityContentView(R.layout.layout_suggest);
		submitBtn = (Button) findViewById(R.id.submit_btn);
		contentEdit = (EditText) findViewById(R.id.suggest_edittext);
		submitBtn.setOnClickListener(this);
		
		// A single toast is reused, so a new message replaces the current one instead of queuing
		// behind it.
		mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		
		TextView tv = new TextView(activity);
		tv.setText(R.string.my_suggest);
		setRightWidgetView(tv);
		setRightWidgetClickListener(new ActionBarView.OnRightWidgetItemClick() {
			@Override
			public void onRightWidgetItemClick() {
				Intent intent = new Intent(activity,FeedbackListActivity.class);
				startActivity(intent);
			}
		});
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// Empty or whitespace-only input shows a toast and returns before the view ID is checked.
		if (null == contentEdit || contentEdit.getText().toString().trim().length() <= 0) {
			mToast.setText(R.string.input_null);
			mToast.show();
			return;
		}
		
		// The text is sent untrimmed. Trimming is used only for the emptiness check.
		String content = contentEdit.getText().toString();
		
		if (v.getId() == R.id.submit_btn) {
			Intent intent = new Intent();
			intent.setClass(this, CityUpdateService.class);
			intent.setAction("com.melrarex.weather.suggestupload");
			intent.putExtra("content", content);
			// The upload runs in the service. The activity thanks the user and finishes without
			// waiting for the result.
			startService(intent);
			
			mToast.setText(R.string.suggest_thanks);
			mToast.show();
			
			finish();
		}
	}
	
}
