/*
 * Runs the main weather screen. After a one-second splash animation it builds a ViewPager with one
 * page per saved city, keeps the title and the saved last-city preferences in step with the
 * selected page, and refreshes weather in background tasks. A single MyHandler, reached through
 * the static me field, runs page-adapter rebuilds, preference saves, city deletion and condition
 * saves on the main thread. Each sender removes pending messages of the same code first, so a
 * burst collapses into one. City searches go through WeatherLocationTask, which may show a choice
 * list and then inserts the city into the database. DBHelper change callbacks arrive through
 * onAddCity and onRemoveCity.
 */
package com.melrarex.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.melrarex.weather.adapter.MainPagerAdapter;
import com.melrarex.weather.config.PreferenceUtils;
import com.melrarex.weather.db.DBHelper;
import com.melrarex.weather.db.DBHelper.OnChangeListener;
import com.melrarex.weather.engine.WeatherDataNotFoundException;
import com.melrarex.weather.engine.WeatherEngine;
import com.melrarex.weather.engine.WeatherInfo;
import com.melrarex.weather.engine.WeatherInfo.DayForecast;
import com.melrarex.weather.engine.WeatherProvider.City;
import com.melrarex.weather.fragment.NavigationDrawerFragment;
import com.melrarex.weather.fragment.NavigationDrawerFragment.NavigationDrawerCallbacks;
import com.melrarex.weather.fragment.SystemUtils;
import com.melrarex.weather.util.T;
import com.melrarex.weather.util.Utils;
import com.melrarex.weather.widget.WeatherUpdateService;
import com.special.ResideMenu.ResideMenu;
import com.viewpagerindicator.CirclePageIndicator;
import com.weather.ui.view.BgTranslatePageTransformer;
import com.weather.ui.view.WeatherTypefacedTextView;
import com.yildizkabaran.newsdigestsplash.view.SplashView;
import com.yildizkabaran.newsdigestsplash.view.SplashView.ISplashListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description 主界面
 */
public class MainActivity extends BaseActivity implements NavigationDrawerCallbacks, OnChangeListener, OnClickListener, OnPageChangeListener {
	/**
	 * Holds the most recently created instance. MyHandler is static and reaches the activity only
	 * through this field, so every handled message acts on whichever instance set it last.
	 */
	public static MainActivity me;
	/**
	 * Set once the database listener is attached and the first page load is scheduled in onResume.
	 * onRemoveCity clears it when the last city goes, so the next onResume repeats that setup.
	 */
	private boolean isLoadPage = false;
	/**
	 * Records whether loadReceiver is registered, so onPause unregisters it only once.
	 * Unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean isRegisterReceiver = false;
	private ResideMenu resideMenu;
	private ViewPager mViewPager;
	public MainPagerAdapter mPagerAdapter;
	private WeatherTypefacedTextView location_city_textview;
	/**保存页面信息的延迟*/
	private final static long MSG_SAVE_DELAY = 1000;
	/**
	 * Codes for mHandler messages. Senders call removeMessages with the same code before sending,
	 * so only the newest pending message of each kind is handled.
	 */
	private static final int MSG_SAVE_PAGEINFO = 0;
	private static final int MSG_INIT_PAGE_ADAPTER = 1;
	private static final int MSG_INIT_PAGE = 2;
	private static final int MSG_START_BG_ANIM = 3;
	private static final int MSG_ADD_CITY = 4;
	private static final int MSG_DELETE_CITY = 5;
	private static final int MSG_CHANGE_BG_ANIMATION = 6;
	/**添加城市的请求码*/
	public final static int RETURN_ADD_CITY = 0;

	/**
	 * Refreshed only in onResume. Every refresh path checks it and shows the network toast instead
	 * of starting a task.
	 */
	private boolean isNetAvailable = false;
	private ImageView sidebarButton;
	private WeatherApplication mApplication;
	private DBHelper mDbHelper;

	private Handler mHandler;
	public MyWeatherUpdateTask mGetDataTask;
	private CirclePageIndicator circlePageIndicator;
	private WeatherEngine mWeatherEngine;
	private CharSequence mTitle;
	private Toast mToast;
	private FrameLayout mRootView;
	private ImageView mShareBtn;
	private ShowcaseView mShowcaseView;

	/**
	 * 启动画面结束前的延迟
	 */
	private long mDelayed = 1000;
	/**
	 * 使用splash-screen 的类
	 */
	private SplashView mSplashView;
	/**
	 * Posts onLoadingDataEnded once mDelayed milliseconds have passed since onCreate.
	 */
	private Handler mSplashDelayHandler = new Handler();
	/**
	 * Index of the last selected page, set in onPageSelected. shareTo uses it to pick the fragment
	 * to capture and describe.
	 */
	public int position = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityContentView(R.layout.activity_main);
		// One Toast is reused everywhere, so a new message replaces the shown text instead of
		// queueing another toast.
		mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		me = this;
		resideMenu = new ResideMenu(this);
		resideMenu.attachToActivity(this);
		mTitle = getTitle();
		mApplication = (WeatherApplication) this.getApplication();
		mWeatherEngine = mApplication.getWeatherEngine();
		circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		location_city_textview = (WeatherTypefacedTextView) findViewById(R.id.location_city_textview);
		mShareBtn = (ImageView) findViewById(R.id.shareButton);
		sidebarButton = (ImageView) findViewById(R.id.sidebarButton);
		mShareBtn.setOnClickListener(this);
		mViewPager = (ViewPager) findViewById(R.id.main_pager);
		mViewPager.setPageTransformer(true, new BgTranslatePageTransformer());
		// Keeps up to eight pages on each side of the current one alive, so switching among a few
		// cities does not recreate their fragments.
		mViewPager.setOffscreenPageLimit(8);
		mRootView = (FrameLayout) findViewById(R.id.root_view);
		mPagerAdapter = new MainPagerAdapter(MainActivity.this, mViewPager);
		circlePageIndicator.setViewPager(mViewPager);
		// Page events are registered on the indicator rather than the pager because setViewPager
		// made the indicator the pager's listener; the indicator forwards them to this activity.
		circlePageIndicator.setOnPageChangeListener(this);
		if (mHandler == null) {
			mHandler = new MyHandler();
		}
		mDbHelper = DBHelper.getInstance(this);
		sidebarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
			}
		});
		resideMenu.setBackground(R.drawable.qq_com_bg_pic);  
		/**
		 * 设定打开主界面的实际移动大小
		 */
		resideMenu.setScaleValue( (float) 0.52 );
		/**
		 * 避免在activity中阻挡resideMenu的触摸代理的panel
		 */
		FrameLayout ignored_view = (FrameLayout) findViewById(R.id.dl);
		resideMenu.addIgnoredView(ignored_view);
		mSplashView = (SplashView) findViewById(R.id.splash_view);
		// Must exist before the splash animation ends, because onEnd posts splashGone through it.
		mSplashGoneHandler = new Handler();
		// No data is fetched here. The call only schedules the splash exit after mDelayed.
		startLoadingData();
	}

	private void startLoadingData() {
		mSplashDelayHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				onLoadingDataEnded();
			}
		}, mDelayed);

	}

	/**
	 * 动画结束启动任务
	 */
	private void onLoadingDataEnded() {

		// When the exit animation ends, the view reference is dropped and splashGone is posted, so
		// the guide appears only after the splash is gone.
		mSplashView.splashAndDisappear(new ISplashListener() {

			@Override
			public void onUpdate(float completionFraction) {

			}

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd() {
				mSplashView = null;
				mSplashGoneHandler.post(splashGone);
			}
		});
	}
	/**
	 * Registered only when cities were not yet loaded at the first onResume. The LOADCITY
	 * broadcast then schedules the same MSG_INIT_PAGE that the loaded path sends directly.
	 */
	private BroadcastReceiver loadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (WeatherApplication.LOAD_CITY_ACTION.equals(intent.getAction())) {
				mHandler.removeMessages(MSG_INIT_PAGE);
				mHandler.sendEmptyMessage(MSG_INIT_PAGE);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			// An empty adapter on resume triggers a full rebuild from the city list. Any exception
			// thrown by the check is swallowed.
			if (mPagerAdapter.getCount() == 0) {
				mHandler.removeMessages(MSG_INIT_PAGE_ADAPTER);
				mHandler.sendEmptyMessage(MSG_INIT_PAGE_ADAPTER);
			}
		} catch (Exception e) {
		}

		if (!isLoadPage) {
			mDbHelper.setOnChangeListener(this);
			isLoadPage = true;
			// If the application already holds the city list, the pager is built right away;
			// otherwise the build waits for the LOADCITY broadcast.
			if (mApplication.isCityLoaded()) {
				mHandler.removeMessages(MSG_INIT_PAGE);
				mHandler.sendEmptyMessage(MSG_INIT_PAGE);
				isRegisterReceiver = false;
			} else {
				IntentFilter filter = new IntentFilter();
				filter.addAction(WeatherApplication.LOAD_CITY_ACTION);
				registerReceiver(loadReceiver, filter);
				isRegisterReceiver = true;
			}
		}

		isNetAvailable = Utils.isConnectivityAvailable(this);
		mHandler.sendEmptyMessage(MSG_START_BG_ANIM);
		

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops the receiver registered in onResume, and only if it is still registered.
		if (isRegisterReceiver) {
			unregisterReceiver(loadReceiver);
			isRegisterReceiver = false;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		// The bounds check covers the pager holding more pages than the city list. During a drag,
		// position is the left page, so the title switches once the next page becomes current.
		List<City> lists = WeatherApplication.getInstance().getAllCitys();
		if (lists.size() > 0 && position >= 0 && position < lists.size()) {
			City item = lists.get(position);
			updateTitle(item.city);
		}
	}

	@Override
	public void onPageSelected(int position) {
		List<City> lists = WeatherApplication.getInstance().getAllCitys();
		if (lists.size() > 0 && position >= 0 && position < lists.size()) {
			City city = lists.get(position);
			// Saving is delayed by one second and any pending save is cancelled. If pages 0, 1 and
			// 2 are selected within one second, only city 2 is written to preferences.
			mHandler.removeMessages(MSG_SAVE_PAGEINFO);
			Message msg = mHandler.obtainMessage(MSG_SAVE_PAGEINFO);
			msg.obj = city;
			mHandler.sendMessageDelayed(msg, MSG_SAVE_DELAY);
			mPagerAdapter.updatePositionWeather(position);
			this.position = position;
		}

	}

	private void initPager() {
		if (WeatherApplication.getInstance().getAllCitys().size() <= 0) {
			// Passing true means that cancelling or failing the first city prompt closes the
			// activity, since with no cities there is nothing to show.
			showCityInputDialog(true);
		} else {
			mHandler.removeMessages(MSG_INIT_PAGE_ADAPTER);
			mHandler.sendEmptyMessage(MSG_INIT_PAGE_ADAPTER);
		}
	}

	/**
	 * Rebuilds every tab from the application's city list and returns to the page of the saved
	 * last city id. With ids A, B, C and a saved id of B, lastCityIndex is 1 and the pager moves to
	 * page 1. If the saved id appears twice, the later index wins.
	 */
	private void initPageAdapter() {
		if (mPagerAdapter.getCount() > 0) {
			mPagerAdapter.removeAll();
		}
		List<City> lists = WeatherApplication.getInstance().getAllCitys();
		String lastCityID = PreferenceUtils.getLastCityID(this);
		int lastCityIndex = 0;
		for (int i = 0; i < lists.size(); i++) {
			String id = lists.get(i).id;
			if (id.equals(lastCityID)) {
				lastCityIndex = i;
			}
			mPagerAdapter.addTab(id, i);
		}
		if (lists.size() > 0) {
			// lastCityIndex stays 0 when the saved city is first or absent. In that case page 0 is
			// selected directly (weather requested, city saved), because moving to the item that is
			// already current may not fire onPageSelected.
			if (lastCityIndex == 0) {
				onPageSelected(0);
			}
			mViewPager.setCurrentItem(lastCityIndex);
		}
	}

	/**
	 * pos indexes getAllCitys directly, so the caller must pass a valid index or get throws.
	 */
	public void refreshWeather(int pos) {
		if (!isNetAvailable) {
			mToast.setText(R.string.network_not_available);
			mToast.show();
		} else {
			City city = WeatherApplication.getInstance().getAllCitys().get(pos);
			new WeatherUpdateTask(city, PreferenceUtils.isMetric(me)).execute();
		}
	}

	public void refreshWeather(City city) {
		if (!isNetAvailable) {
			mToast.setText(R.string.network_not_available);
			mToast.show();
		} else {
			new WeatherUpdateTask(city, PreferenceUtils.isMetric(me)).execute();
		}
	}

	/**
	 * Searches cities by free text and shows a cancellable spinner. Cancelling calls cancel(true),
	 * after which onPostExecute does not run, so the cancel listener finishes the activity itself.
	 * With mExitAppWhenFail set, a failed or abandoned search finishes the activity.
	 */
	private class WeatherLocationTask extends AsyncTask<Void, Void, List<City>> {
		private ProgressDialog mProgressDialog;
		private Context mContext;
		private String mLocation;
		private boolean mExitAppWhenFail;

		public WeatherLocationTask(Context context, String location, boolean exitAppWhenFail) {
			mLocation = location;
			mContext = context;
			mExitAppWhenFail = exitAppWhenFail;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(mContext.getString(R.string.weather_progress_title));
			mProgressDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					if (mExitAppWhenFail) {
						finish();
					}
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected List<City> doInBackground(Void... input) {
			return mWeatherEngine.getWeatherProvider().getLocations(mLocation);
		}

		@Override
		protected void onPostExecute(final List<City> results) {
			super.onPostExecute(results);
			// A null or empty result shows the failure toast, more than one match opens a choice
			// list, and exactly one match is applied at once.
			if (results == null || results.isEmpty()) {
				mToast.setText(R.string.weather_retrieve_location_dialog_title);
				mToast.show();
				if (mExitAppWhenFail) {
					finish();
				}
			} else if (results.size() > 1) {
				handleResultDisambiguation(results);
			} else {
				applyLocation(results.get(0));

			}

			// The spinner is dismissed in all three branches, after any choice dialog has already
			// been shown.
			mProgressDialog.dismiss();

		}

		private void handleResultDisambiguation(final List<City> results) {
			CharSequence[] items = buildItemList(results);
			// No item is pre-checked (-1). Tapping an item applies that city and closes the list;
			// Cancel finishes only in the first-city case.
			new AlertDialog.Builder(MainActivity.this).setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					applyLocation(results.get(item));
					dialog.dismiss();
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mExitAppWhenFail) {
						finish();
					}
				}
			}).setTitle(R.string.weather_select_location).show();
		}

		/**
		 * Labels are plain city names unless results need telling apart. The country is appended
		 * when results span more than one countryId, and the postal code is prefixed when two
		 * results share both countryId and city. Two X cities in countries P and Q become "X (P)"
		 * and "X (Q)". Two X cities in P become "<postal> X".
		 */
		private CharSequence[] buildItemList(List<City> results) {
			boolean needCountry = false;
			boolean needPostal = false;

			String areaId = results.get(0).countryId;
			HashSet<String> postals = new HashSet<String>();

			for (City result : results) {
				if (!TextUtils.equals(result.countryId, areaId)) {
					needCountry = true;
				}

				String compound = result.countryId + "##" + result.city;
				if (postals.contains(compound)) {
					needPostal = true;
				}
				postals.add(compound);

				// Stops scanning once both flags are set, since neither can change after that.
				if (needPostal && needCountry) {
					break;
				}
			}

			final int size = results.size();
			CharSequence[] items = new CharSequence[size];

			for (int i = 0; i < size; i++) {
				final City result = results.get(i);

				StringBuilder builder = new StringBuilder();
				if (needPostal && result.postal != null) {
					builder.append(result.postal).append(" ");
				}
				builder.append(result.city);

				if (needCountry) {
					// Uses the country name when present and falls back to countryId.
					String country = result.country != null ? result.country : result.countryId;
					builder.append(" (").append(country).append(")");
				}

				items[i] = builder.toString();
			}

			return items;
		}

		/**
		 * Inserts the city only if the application does not already hold its id, then sets the
		 * title, fetches its weather and saves it as the last city after MSG_SAVE_DELAY.
		 */
		private void applyLocation(City result) {
			if (!WeatherApplication.getInstance().isExistCity(result.id)) {
				mDbHelper.insertCity(result);
			}
			updateTitle(result.city);
			new WeatherUpdateTask(result, PreferenceUtils.isMetric(me)).execute();
			Message msg = mHandler.obtainMessage(MSG_SAVE_PAGEINFO);
			msg.obj = result;
			mHandler.removeMessages(MSG_SAVE_PAGEINFO);
			mHandler.sendMessageDelayed(msg, MSG_SAVE_DELAY);
		}
	}

	/**
	 * Fetches weather for one city and caches any result under the city id.
	 * WeatherDataNotFoundException is turned into MSG_DELETE_CITY, which is sent from the worker
	 * thread, but the database deletion runs when mHandler handles it. A non-null result updates
	 * that city's page and starts WeatherUpdateService; a null result changes nothing.
	 */
	private class WeatherUpdateTask extends AsyncTask<Void, Void, WeatherInfo> {
		private City mLocationResult;
		private boolean mIsMetric;

		public WeatherUpdateTask(City result, boolean isMetric) {
			mLocationResult = result;
			mIsMetric = isMetric;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected WeatherInfo doInBackground(Void... params) {
			WeatherInfo weatherInfo = null;
			if (mLocationResult != null) {

				try {
					weatherInfo = mWeatherEngine.getWeatherProvider().getWeatherInfo(mLocationResult.id, mLocationResult.city, mIsMetric);
				} catch (WeatherDataNotFoundException e) {
					Message msg = mHandler.obtainMessage(MSG_DELETE_CITY);
					msg.obj = mLocationResult;
					msg.sendToTarget();
				}
			}
			if (weatherInfo != null) {
				mWeatherEngine.setToCache(weatherInfo, mLocationResult.id);
			}
			return weatherInfo;
		}

		@Override
		protected void onPostExecute(WeatherInfo results) {
			if (results != null) {
				if (mLocationResult != null) {
					updateWeatherView(mLocationResult.id, results, true);

				}
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, WeatherUpdateService.class);
				MainActivity.this.startService(intent);
			}

		}
	}

	// 对话框按钮是否已被点击
	private boolean isClickDialogBtn = false;

	private void showCityInputDialog(final boolean exitAppWhenFail) {
		final EditText editText = new EditText(this);
		isClickDialogBtn = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(editText);
		builder.setTitle(getString(R.string.weather_custom_location_dialog_title));
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				isClickDialogBtn = true;
				if (exitAppWhenFail) {
					finish();
				}
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isClickDialogBtn = true;
				String input = editText.getText().toString();
				// Empty input starts no search. It finishes the activity only in the first-city
				// case; otherwise the dialog just closes.
				if (input != null && !input.isEmpty()) {
					new WeatherLocationTask(me, input, exitAppWhenFail).execute();
				} else {
					if (exitAppWhenFail) {
						finish();
					}
				}

			}
		});
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				if (!isClickDialogBtn) {
					finish();
				}
			}

		});
		builder.show();
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Only mTitle changes here. The visible title text follows through onPageScrolled as the
		// pager moves.
		ArrayList<City> citys = WeatherApplication.getInstance().getAllCitys();
		if (position >= 0 && position < citys.size() && citys.size() != 0) {
			City city = citys.get(position);
			mTitle = city.city;
			if (mViewPager != null) {
				mViewPager.setCurrentItem(position);
			}
		}
	}

	private void updateTitle(String title) {
		mTitle = title;
		location_city_textview.setText(title);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The switch is on resultCode and the request code is ignored, so any child returning
		// RESULT_OK with a "data" City moves the pager.
		switch (resultCode) {
		case Activity.RESULT_OK:
			City city = data.getParcelableExtra("data");
			int i;
			if (city != null) {
				if (resideMenu.isOpened()) {
					resideMenu.closeMenu();
				}
				ArrayList<City> citys = WeatherApplication.getInstance().getAllCitys();
				// Searches from the end and stops at index 0 without comparing it. With ids A, B,
				// C, a returned B gives i = 1, while a returned A or an unknown id gives i = 0.
				for (i = citys.size() - 1; i > 0; i--) {
					if (city.id.equals(citys.get(i).id)) {
						break;
					}
				}

				if (i >= -1 && i < citys.size() && citys.size() != 0) {
					mTitle = city.city;
					if (mViewPager != null) {
						mViewPager.setCurrentItem(i);
					}
					// Refreshes the drawer's city list through the static fragment reference.
					NavigationDrawerFragment.navigationDrawerFragment.mCityAdapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Static handler that acts only through me. MSG_DELETE_CITY removes the city from the
	 * database, and when none remain it opens AddCityActivity with startBy "Welcome" and finishes
	 * this activity. MSG_CHANGE_BG_ANIMATION stores the day's condition and day/night flag as the
	 * last values.
	 */
	static class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SAVE_PAGEINFO:
				City city = (City) msg.obj;
				PreferenceUtils.setLastCityID(me, city.id);
				PreferenceUtils.setLastCountryName(me, city.country);
				PreferenceUtils.setLastCityName(me, city.city);
				break;
			case MSG_INIT_PAGE_ADAPTER:
				me.initPageAdapter();
				break;
			case MSG_INIT_PAGE:
				me.initPager();
				break;
			case MSG_ADD_CITY:
				me.initPageAdapter();
				NavigationDrawerFragment.navigationDrawerFragment.notifyCityChanged();
				me.toggleSideMenu();
				me.circlePageIndicator.notifyDataSetChanged();
				break;
			case MSG_DELETE_CITY:
				City item = (City) msg.obj;
				me.mDbHelper.deleteCity(item.id);
				me.mToast.setText(R.string.city_weather_not_found);
				me.mToast.show();
				int count = WeatherApplication.getInstance().getAllCitys().size();
				if (count <= 0) {
					Intent intent = new Intent(MainActivity.me, AddCityActivity.class);
					intent.putExtra("startBy", "Welcome");
					me.startActivity(intent);
					me.finish();
				}
				break;
			case MSG_CHANGE_BG_ANIMATION:
				DayForecast day = (DayForecast) msg.obj;
				int condition = Utils.getCondition(day);
				boolean isDay = Utils.isDay(day);
				PreferenceUtils.setLastCondition(me, condition);
				PreferenceUtils.setLastIsDay(me, isDay);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Toggles the side menu. MSG_ADD_CITY also calls it after a city is added.
	 */
	public void toggleSideMenu() {
		if (resideMenu.isOpened()) {
			resideMenu.closeMenu();
		} else {
			resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
		}
	}

	/**
	 * Debounced by 300 ms, so among quick successive calls only the last day's condition is
	 * stored. A null day is still sent.
	 */
	public void setTodayInfo(DayForecast day) {
		if (day != null) {
			mHandler.removeMessages(MSG_CHANGE_BG_ANIMATION);
			Message msg = mHandler.obtainMessage(MSG_CHANGE_BG_ANIMATION);
			msg.obj = day;
			mHandler.sendMessageDelayed(msg, 300);
		} else {
			mHandler.removeMessages(MSG_CHANGE_BG_ANIMATION);
			Message msg = mHandler.obtainMessage(MSG_CHANGE_BG_ANIMATION);
			msg.obj = null;
			mHandler.sendMessageDelayed(msg, 300);
		}

	}

	/**
	 * The forecast entry at index 1 is taken as today, so the list must hold at least two days or
	 * get throws.
	 */
	private void updateWeatherView(String cityId, WeatherInfo weatherInfo, boolean animation) {
		if (weatherInfo != null) {
			ArrayList<DayForecast> days = weatherInfo.getDayForecast();
			int nowIndex = 1;
			DayForecast today = days.get(nowIndex);
			setTodayInfo(today);
			mPagerAdapter.updateWeather(cityId, weatherInfo);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shareButton:
			shareTo();
			break;

		default:
			break;

		}

	}

	/**
	 * Share text template with four comma-separated fields: date, city, condition and temperature.
	 */
	private String mShareNormalStr = "%s,%s,%s,%s";

	/**
	 * Pull-to-refresh entry point. It refreshes the city whose id matches the saved last city id;
	 * offline or when no city matches it starts no task and ends the pull at once.
	 */
	public void UpdateTask(PullToRefreshScrollView mPullRefreshScrollView) {
		if (!isNetAvailable) {
			mToast.setText(R.string.network_not_available);
			mToast.show();
			mPullRefreshScrollView.onRefreshComplete();
			return;
		}
		City city = null;
		List<City> lists = WeatherApplication.getInstance().getAllCitys();
		String lastCityID = PreferenceUtils.getLastCityID(this);
		for (City candidate : lists) {
			if (candidate.id.equals(lastCityID)) {
				city = candidate;
				break;
			}
		}
		if (null != city) {
			mGetDataTask = (MyWeatherUpdateTask) new MyWeatherUpdateTask(mPullRefreshScrollView, city, PreferenceUtils.isMetric(me)).execute();
		} else {
			mPullRefreshScrollView.onRefreshComplete();
		}

	}

	/**
	 * Same fetch, cache and delete path as WeatherUpdateTask, but it also drives the pull view.
	 * The spinner turns on before the request and completes before the results are applied, even
	 * when nothing was returned.
	 */
	public class MyWeatherUpdateTask extends AsyncTask<Void, Void, WeatherInfo> {
		private PullToRefreshScrollView mPullRefreshScrollView;
		private City mLocationResult;
		private boolean mIsMetric;

		public MyWeatherUpdateTask(PullToRefreshScrollView mPullRefreshScrollView, City result, boolean isMetric) {
			mLocationResult = result;
			mIsMetric = isMetric;
			this.mPullRefreshScrollView = mPullRefreshScrollView;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPullRefreshScrollView.setRefreshing(true);
		}

		@Override
		protected WeatherInfo doInBackground(Void... params) {
			WeatherInfo weatherInfo = null;
			if (mLocationResult != null) {

				try {
					weatherInfo = mWeatherEngine.getWeatherProvider().getWeatherInfo(mLocationResult.id, mLocationResult.city, mIsMetric);
				} catch (WeatherDataNotFoundException e) {
					Message msg = mHandler.obtainMessage(MSG_DELETE_CITY);
					msg.obj = mLocationResult;
					msg.sendToTarget();
				}
			}
			if (weatherInfo != null) {
				mWeatherEngine.setToCache(weatherInfo, mLocationResult.id);
			}
			return weatherInfo;
		}

		@Override
		protected void onPostExecute(WeatherInfo results) {
			mPullRefreshScrollView.onRefreshComplete();
			if (results != null) {
				if (mLocationResult != null) {
					updateWeatherView(mLocationResult.id, results, true);

				}
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, WeatherUpdateService.class);
				MainActivity.this.startService(intent);
			}
		}

	}

	@Override
	public void onAddCity(City city) {
		// DBHelper calls this on the thread that saved the city, a worker thread for the widget,
		// and the saver may change the list after it. The city is appended to the application list
		// here; the pages are rebuilt from that list later, on the main thread.
		WeatherApplication.getInstance().addCity(city);
		mHandler.removeMessages(MSG_ADD_CITY);
		mHandler.sendEmptyMessage(MSG_ADD_CITY);
	}

	@Override
	public void onRemoveCity(String cityId) {
		// If cities remain, all tabs are rebuilt. If none remain, the listener is detached and
		// isLoadPage is cleared so the next onResume starts the first-city flow again.
		WeatherApplication.getInstance().removeCity(cityId);

		if (WeatherApplication.getInstance().getAllCitys().size() > 0) {
			mHandler.removeMessages(MSG_INIT_PAGE_ADAPTER);
			mHandler.sendEmptyMessage(MSG_INIT_PAGE_ADAPTER);
		} else {
			isLoadPage = false;
			mDbHelper.setOnChangeListener(null);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A closed activity takes no more DBHelper calls; a newer instance keeps its own.
		if (me == this) {
			mDbHelper.setOnChangeListener(null);
		}
	}

	public void notifyPageDataChanged() {
		mHandler.removeMessages(MSG_INIT_PAGE_ADAPTER);
		mHandler.sendEmptyMessage(MSG_INIT_PAGE_ADAPTER);
	}
	/**上次按返回键的时间*/
	private long firstTime;
	

	@Override
	public void onBackPressed() {
		
		// A second press within 3000 ms exits. A press at t shows the hint, a press at t+2 s
		// finishes, and a press at t+4 s instead shows the hint again and restarts the window.
		if (System.currentTimeMillis() - firstTime < 3000) {
			finish();
		}else {
			firstTime = System.currentTimeMillis();
			T.showShort(this, R.string.press_again_exit);
		}
	}

	 private Handler mSplashGoneHandler;

	  

	    /**
	     * Shows the guide only while the "showcase" preference is true, and dims the pager to 0.2
	     * alpha until the last guide step restores it.
	     */
	    Runnable splashGone = new Runnable() {

	        @Override
	        public void run() {
	        	// 需要时显示引导
	        	if (PreferenceUtils.getBoolean(MainActivity.this, "showcase")) {
		            mShowcaseView = new ShowcaseView.Builder(MainActivity.this)
		                    .setTarget(new ViewTarget(findViewById(R.id.sidebarButton)))
		                    .setContentTitle(getResources().getString(R.string.mshowcaseview_lab1))
		                    .setOnClickListener(showcaseOnClick)
		                    .build();
		            mShowcaseView.setButtonText(getResources().getString(R.string.next));
		            mViewPager.setAlpha( (float) 0.2 );
	        	}
	        }
	    };
	    
	 // 引导步骤计数
	    private int counter = 0;
	    View.OnClickListener showcaseOnClick = new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	            switch (counter) {
	                case 0:
	                	// If the side menu is open, it is closed and the highlight on the share
	                	// button waits for the timer. The timer decrements mCount from 2 at 0 s
	                	// and 1 s, and the tick that reaches 0 moves the highlight and cancels the
	                	// timer.
	                	if (!resideMenu.isOpened()) {
	                		mShowcaseView.setContentTitle(getResources().getString(R.string.mshowcaseview_lab2));
			                mShowcaseView.setShowcase(new ViewTarget(mShareBtn), true);
			                mShowcaseView.setButtonText(getResources().getString(R.string.ok));
		                } else {
		                	resideMenu.closeMenu();
							final Timer timer = new Timer();
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									mCount--;
									Message message = new Message();
									message.what = mCount;
									message.obj = timer;
									handler.sendMessage(message);

								}
							};
							timer.schedule(task, 0, 1000);
		                }
	                    break;
	                case 1:
	                    mShowcaseView.setContentTitle(getResources().getString(R.string.mshowcaseview_lab3));
	                    mShowcaseView.setShowcase(new ViewTarget(findViewById(R.id.show_re_case)), true);
	                    mShowcaseView.setButtonPosition(getLastShowCaseBtnLocation());
	                    break;
	                case 2:
	                	mShowcaseView.setContentTitle(getResources().getString(R.string.mshowcaseview_lab4));
	                	mShowcaseView.setShowcase(new ViewTarget(findViewById(R.id.show_last_case)), true);
	                    mShowcaseView.setButtonPosition(getLastShowCaseBtnLocation());
	                    mShowcaseView.setButtonText(getResources().getString(R.string.ok));
	                    break;
	                case 3:
	                	// Clears the preference so the guide never runs again, then restores the
	                	// pager's alpha and hides the guide.
	                	PreferenceUtils.setBoolean(MainActivity.this,"showcase",false);
	                	mViewPager.setAlpha(1);
	                	mShowcaseView.hide();
	                    break;

	            }
	            counter++;
	        }
	    };
	     
	/** 定时器计数*/
	int mCount = 2 ; 
	/**
	 * Created on the main thread, so timer ticks arriving from the Timer's own thread change the
	 * guide view here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				mShowcaseView.setContentTitle(getResources().getString(R.string.mshowcaseview_lab2));
				mShowcaseView.setShowcase(new ViewTarget(mShareBtn), true);
				mShowcaseView.setButtonText(getResources().getString(R.string.ok));
				Timer timer = (Timer) msg.obj;
				timer.cancel();
			}
		}
	};

	/**
	 * 分享当前界面截图
	 */
	private void shareTo() {
		// Skips sharing when the adapter has no fragment at the current position, or its page has
		// no weather yet. removeCurWeather is called before the capture and paired with
		// addCurWeather after the chooser opens.
		if (null == mPagerAdapter.getItem(position) || null == mPagerAdapter.getItem(position).forecast) {
			return;
		}
		mPagerAdapter.getItem(position).removeCurWeather();
		 new AsyncTask<Void, Void, File>(){
			 Dialog dialog;
			 Bitmap shot;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The root view is drawn here, on the main thread; the background only writes it.
				// Without a cache (too large a view) the write fails and the text goes alone.
				mRootView.setDrawingCacheEnabled( true );
				shot = mRootView.getDrawingCache() == null ? null : Bitmap.createBitmap(mRootView.getDrawingCache());
				dialog = SystemUtils.getCustomDialog(MainActivity.this, R.style.load_dialog, R.layout.custom_progress_dialog);
				TextView tView = (TextView) dialog.findViewById(R.id.dialogText);
				tView.setText(R.string.please_wait);
				dialog.show();
			}
			@Override
			protected File doInBackground(Void... params) {
				File file = null;
                try {
					FileOutputStream out;
					// Writes the root view's captured drawing cache as PNG into share.png in the
					// app files directory. PNG is lossless, so the quality value 100 has no effect.
					// Any exception leaves the returned file null.
					new File(getFilesDir(),  "share.png").deleteOnExit();
					out = MainActivity.this.openFileOutput("share.png", Context.MODE_WORLD_READABLE);
	                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					file = new File(getFilesDir(), "share.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return file;
			}
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// Builds the share text from the current page's forecast. Concatenating with an
				// empty string turns null fields into the text "null", giving for example
				// "date,city,condition,21°".
				DayForecast firstDay = mPagerAdapter.getItem(position).forecast;
                String time = firstDay.getDate() + "";
                String name =firstDay.getCity() + "";
                String weather =firstDay.getCondition() + "";
                String temp =firstDay.getTemperature() + "°";
                String shareStr = String.format(mShareNormalStr, time, name, weather, temp);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra("sms_body", shareStr);
				intent.putExtra(Intent.EXTRA_TEXT, shareStr); // 分享的内容
				// Uri.fromFile throws on a null file. Catching it lets the text be sent without an
				// image when the capture failed.
				try {
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(result));// 添加分享内容
				} catch (Exception e) {
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_to))); // 目标应用选择对话框的标题
				mPagerAdapter.getItem(position).addCurWeather();
			}
			
		}.execute();
      
			
	}
	/**
	 * Builds layout params for the guide button: wrap content, centered and aligned to the
	 * parent's right edge, with a 12 dp right margin converted to pixels and truncated. At density
	 * 2.0 the margin is 24 px; at 1.5 it is 18 px.
	 */
	private RelativeLayout.LayoutParams getLastShowCaseBtnLocation() {
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lps.addRule(RelativeLayout.CENTER_IN_PARENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		int margin = (int) (getResources().getDisplayMetrics().density * 12);
		lps.setMargins(0, 0, margin, 0);
		return lps;

	}
}
