/*
 * Shows the suggestions submitted from this device, looked up by its two IMEI values. onCreate
 * finds the views and then calls getList. getList's asynchronous callback parses the response JSON
 * into UserQuestionsVO objects and sets the adapter. An empty list, a JSON error or a request
 * failure instead shows the no-data text in the empty view.
 */
package com.melrarex.weather;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melrarex.weather.adapter.UserQuestionsAdapter;
import com.melrarex.weather.adapter.UserQuestionsVO;
import com.melrarex.weather.http.ApiSet;
import com.melrarex.weather.http.MAjaxCallBack;
import com.melrarex.weather.util.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class FeedbackListActivity extends BaseActivity implements View.OnClickListener {

	ListView listView;
	public String activityId;
	public TextView txt_empty_title;
	UserQuestionsAdapter questionsAdapter;
	List<UserQuestionsVO> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBackKey(true);
		setTitle2(getResources().getString(R.string.my_suggest));
		setActivityContentView(R.layout.fragment_application);
		findView();
		getList();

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

	}

	private void findView() {
		listView = (ListView) findViewById(R.id.activity_group_application_list);
		// The empty view stays visible until an adapter with items is set, including while the
		// request is still running.
		listView.setEmptyView(findViewById(R.id.llEmpty));
		txt_empty_title = (TextView) findViewById(R.id.llEmptyTextView);
	}
	
	/**
	 * 获取用户提交的问题
	 */
	public void getList() {

		ApiSet.suggestlist(Utils.getImei1(), Utils.getImei2(), new MAjaxCallBack() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject response = new JSONObject(t);
					// Expects {"values":{"result":[...]}}. A missing key throws JSONException,
					// which is handled below by showing no-data.
					JSONArray results = response.getJSONObject("values").getJSONArray("result");
					// Date fields in the items are parsed with the pattern yyyy-MM-dd HH:mm:ss.
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
					list = gson.fromJson(results.toString(),
									new TypeToken<List<UserQuestionsVO>>() {
									}.getType());
					if (list.size() > 0) {
						questionsAdapter = new UserQuestionsAdapter(activity,
								list);
						listView.setAdapter(questionsAdapter);
					} else {
						txt_empty_title.setText(R.string.nodata);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					txt_empty_title.setText(R.string.nodata);
				}

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				txt_empty_title.setText(R.string.nodata);
			}

		});

	}
}
