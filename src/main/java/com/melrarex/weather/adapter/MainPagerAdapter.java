/*
 * Drives a ViewPager with one WeatherFragment page per city, keeping an ordered list of city
 * entries that each cache their fragment once it is first created. Pages are added with addTab or
 * cleared with removeAll. The pager calls instantiateItem, which reuses a fragment already
 * registered under a position tag or creates one through getItem and commits it at once. Because
 * getItemPosition always answers POSITION_NONE, every notifyDataSetChanged makes the pager drop
 * and rebuild all pages. updateWeather and updatePositionWeather locate a page's fragment by city
 * id or position and push data or refresh requests into it.
 */
package com.melrarex.weather.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.melrarex.weather.MainActivity;
import com.melrarex.weather.engine.WeatherInfo;
import com.melrarex.weather.fragment.WeatherFragment;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentPagerAdapter {
	private final MainActivity mContext;
	private final ArrayList<PagerData> mItems = new ArrayList<PagerData>();
	private final ViewPager mViewPager;

	/**
	 * One page entry: city id, an int id, and the fragment, which stays null until one of the
	 * getItem methods creates it.
	 */
	class PagerData {
		private String cityId;
		private int id;
		private WeatherFragment fragment = null;

		PagerData(String inCityId, int inId) {
			cityId = inCityId;
			id = inId;
		}
	}

	/**
	 * Attaching itself to the pager in the constructor means the pager starts querying an empty
	 * list (count 0) straight away.
	 */
	public MainPagerAdapter(MainActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mViewPager = pager;
		mViewPager.setAdapter(this);
	}

	/**
	 * There is no duplicate check, so adding a city twice yields two pages, and getItem(String)
	 * only ever finds the first.
	 */
	public void addTab(String cityId, int id) {
		PagerData info = new PagerData(cityId, id);
		this.mItems.add(info);

		notifyDataSetChanged();

	}

	public void removeAll() {
		// The adapter is detached first so the pager does not instantiate or destroy pages while
		// fragments are being removed. getItem(i) creates a fragment for any entry never shown
		// before it is removed. Executing pending transactions ensures the manager is empty before
		// the list is cleared and the adapter reattached.
		mViewPager.setAdapter(null);
		FragmentTransaction tran = mContext.getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < this.mItems.size(); i++) {
			tran.remove(this.getItem(i));
		}
		tran.commitAllowingStateLoss();
		mContext.getSupportFragmentManager().executePendingTransactions();
		this.mItems.clear();
		mViewPager.setAdapter(this);
		notifyDataSetChanged();
	}

	@Override
	public WeatherFragment getItem(int position) {
		// A negative position returns null; a position at or past the list size throws from
		// ArrayList.get.
		if (position < 0) {
			return null;
		}

		PagerData item = mItems.get(position);
		if (item.fragment == null) {
			Bundle bundle = new Bundle();
			bundle.putString("cityId", item.cityId);
			item.fragment = (WeatherFragment) WeatherFragment.instantiate(mContext,
					WeatherFragment.class.getName(), bundle);
		}

		return item.fragment;
	}

	/**
	 * Linear search by city id; returns null when no entry matches. When it creates the fragment,
	 * the bundle carries the city under "cityId", as the position-based getItem does.
	 */
	public Fragment getItem(String cityId) {
		Fragment f = null;
		for (final PagerData item : mItems) {
			if (item.cityId.equals(cityId)) {
				if(item.fragment == null){
					Bundle bundle = new Bundle();
					bundle.putString("cityId", item.cityId);
					item.fragment = (WeatherFragment) WeatherFragment.instantiate(mContext,
							WeatherFragment.class.getName(), bundle);
				}
				f = item.fragment;
				break;
			}
		}

		return f;
	}

	
	/**
	 * Example: container id 5 and position 2 give "android:switcher:5:2". The tag keys on
	 * position, so a lookup returns whatever fragment was last added at that position.
	 */
	private static String getTag(int viewId, long id) {
		return "android:switcher:" + viewId + ":" + id;
	}

	public void updateWeather(String cityId, WeatherInfo data) {
		if (getCount() > 0) {
			Fragment fragment = getItem(cityId);
			if (fragment != null) {
				((WeatherFragment) fragment).setWeatherInfo(data);
			}
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// When a fragment is found by tag, this transaction is abandoned without commit.
		FragmentTransaction transaction = mContext.getSupportFragmentManager().beginTransaction();
		// 获取fragment的名称
		final String name = getTag(container.getId(), position);
		Fragment fragment = mContext.getSupportFragmentManager()
				.findFragmentByTag(name);
		if (fragment != null) {
			return fragment;
		}
		fragment = getItem(position);
		// The add is committed and executed here, rather than later, so the fragment is attached
		// when this method returns.
		transaction.add(container.getId(), fragment, name);
		setPrimaryItem(container, position, fragment);
		transaction.commitAllowingStateLoss();
		mContext.getSupportFragmentManager().executePendingTransactions();
		return fragment;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * The position must be in range; the fragment is created if needed, shows today's data, and
	 * the activity is asked to refresh that position only when the fragment reports stale data.
	 */
	public void updatePositionWeather(int position) {
		WeatherFragment fragment = getItem(position);
		fragment.updateTodayInfo();
		if (fragment.needRefreshData())
			mContext.refreshWeather(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		FragmentTransaction transaction = mContext.getSupportFragmentManager().beginTransaction();
		// Removal leaves the fragment cached in its PagerData, so a later instantiateItem re-adds
		// the same instance.
		transaction.remove((Fragment) object);
		transaction.commitAllowingStateLoss();
		mContext.getSupportFragmentManager().executePendingTransactions();

	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

}
