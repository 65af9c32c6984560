/*
 * Shows the saved cities in a drawer list where rows can be dragged to reorder or deleted, with
 * entries that open the settings, app store and add-city screens. Tapping a row records the
 * position and passes it to the host activity through NavigationDrawerCallbacks, and the position
 * survives recreation through the saved-state bundle. The fragment and its adapter share one city
 * list, mCitys. Reorder and delete work goes through MyHandler: drop edits mCitys in place and
 * posts UPDATE_CITY_ORDER to save the new order. A delete click posts SHOW_PROGRESS, then
 * DELETE_CITY 200 ms later, which finally posts HIDE_PROGRESS.
 */
package com.melrarex.weather.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrarex.weather.AddCityActivity;
import com.melrarex.weather.AppStoreActivity;
import com.melrarex.weather.MainActivity;
import com.melrarex.weather.R;
import com.melrarex.weather.SettingActivity;
import com.melrarex.weather.WeatherApplication;
import com.melrarex.weather.db.DBHelper;
import com.melrarex.weather.engine.WeatherProvider;
import com.mobeta.android.dslv.DragSortListView;
import com.weather.ui.view.WeatherTypefacedTextView;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment
        implements DragSortListView.DropListener {

    /**
     * Bundle key that carries mCurrentSelectedPosition across recreation.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Assigned in onCreate, so it refers to the most recently created instance.
     */
    public static NavigationDrawerFragment navigationDrawerFragment;

    private NavigationDrawerCallbacks mCallbacks;
    private RelativeLayout mDrawerView;
    private DragSortListView mCityList; // 城市列表
    /**
     * Written by selectItem, restored in onCreate and saved in onSaveInstanceState.
     */
    private int mCurrentSelectedPosition = 0;

    /**
     * Assigned by the adapter's constructor and setItems, and reordered in place by drop, so the
     * fragment and adapter always read the same list.
     */
    private ArrayList<WeatherProvider.City> mCitys;
    public MyAdapter mCityAdapter;
    /**
     * Set only by a real move in drop, and not reset anywhere in this class.
     */
    public boolean isCityListChange = false;
    private DBHelper mDbHelper;
    private Handler mHandler;
    /**
     * Message codes that MyHandler switches on.
     */
    private static final int UPDATE_CITY_ORDER = 0;
    private static final int DELETE_CITY = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int HIDE_PROGRESS = 3;

    private Dialog progressDialog;

    WeatherTypefacedTextView forecast_set_tv;


    WeatherTypefacedTextView forecast_app_tv;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once here and reused by every SHOW_PROGRESS and HIDE_PROGRESS message.
        progressDialog = SystemUtils.getCustomDialog(getActivity(),
                R.style.load_dialog, R.layout.custom_progress_dialog);
        ((TextView) progressDialog.findViewById(R.id.dialogText)).setText(R.string.please_wait);
        navigationDrawerFragment = this;
        // Created on the main thread, so delayed delete and reorder messages run there.
        mHandler = new MyHandler();
        mDbHelper = DBHelper.getInstance(getActivity());
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // onAttach has already run, so the host learns the initial or restored position now;
        // mCityList is still null here, so only the callback fires.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mDrawerView = (RelativeLayout) inflater.inflate(
                R.layout.fragment_city_manage, container, false);

        forecast_set_tv=(WeatherTypefacedTextView) mDrawerView.findViewById(R.id.forecast_set);
        forecast_app_tv=(WeatherTypefacedTextView) mDrawerView.findViewById(R.id.forecast_app);
        mCityList = (DragSortListView) mDrawerView.findViewById(android.R.id.list);
        mCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        mCityList.setDropListener(this);
        // The adapter adopts the application's city list as mCitys, so drop reorders that same
        // list object.
        mCityAdapter = new MyAdapter(getActivity(), WeatherApplication.getInstance()
                .getAllCitys());
        mCityList.setAdapter(mCityAdapter);        
        // Reapplies the selection after the adapter is set, because the selectItem call in
        // onCreate ran before the list view existed.
        mCityList.setItemChecked(mCurrentSelectedPosition, true);
        forecast_set_tv.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(),SettingActivity.class);
                startActivity(intent);
            }
        });
        forecast_app_tv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(),AppStoreActivity.class);
                startActivity(intent);
            }
        });
        mDrawerView.findViewById(R.id.add_city_entry).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Started from the activity, not the fragment, so the result reaches the
                // activity's handler under RETURN_ADD_CITY.
                getActivity().startActivityForResult(new Intent(getActivity(), AddCityActivity.class),
                        MainActivity.RETURN_ADD_CITY);
            }
        });
        return mDrawerView;
    }

    /**
     * Replaces the shared list with a fresh copy from the application and redraws the rows.
     */
    public void notifyCityChanged() {
        mCityAdapter.setItems(WeatherApplication.getInstance().getAllCitys());
    }

    /**
     * Stores the position, highlights it if the list view exists, then forwards it to the host if
     * one is attached.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mCityList != null) {
            mCityList.setItemChecked(position, true);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time if the host does not implement the callback interface, rather than
        // at the first selection.
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a later selectItem does not call into a detached activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Binds each city to a row and handles clicks on the rows' delete buttons.
     */
    public class MyAdapter extends BaseAdapter implements View.OnClickListener {

        private LayoutInflater mInflater;

        public MyAdapter(Context context, ArrayList<WeatherProvider.City> citys) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Sets the outer fragment's field, so drop and MyHandler see this list.
            mCitys = citys;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_city, null);
                holder = new ViewHolder();
                // The click listener is bound only when a row is first inflated; recycled rows
                // keep the listener they already have.
                setViewHolderId(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.item_drag_sort);
            WeatherProvider.City city = getItem(position);
            holder.cityName.setText(city.city);
            // The tag is reset on every bind, so a recycled row's delete button always carries the
            // id of the city it currently shows.
            holder.deleteButton.setTag(city.id);
            return convertView;
        }

        private void setViewHolderId(ViewHolder holder,
                View convertView) {
            holder.location = (ImageView) convertView
                    .findViewById(R.id.item_city_name_location);
            holder.cityName = (TextView) convertView.findViewById(R.id.item_city_name);
            holder.tempRange = (TextView) convertView.findViewById(R.id.item_temp_range);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.item_delete_button);
            // The adapter itself is the listener, and onClick tells buttons apart by view id.
            holder.deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_delete_button: {
                    String cityId = (String) v.getTag();
                    // 删除的时候，先显示进度框，0.2s后再删除
                    mHandler.sendEmptyMessage(SHOW_PROGRESS);
                    Message msg = mHandler.obtainMessage(DELETE_CITY);
                    msg.obj = cityId;
                    mHandler.sendMessageDelayed(msg, 200);
                }
                    break;

                default:
                    break;
            }
        }

        public void setItems(ArrayList<WeatherProvider.City> citys) {
            mCitys = citys;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Null-safe, so the list shows zero rows before any city list is set.
            return mCitys == null ? 0 : mCitys.size();
        }

        @Override
        public WeatherProvider.City getItem(int position) {
            return mCitys.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so a given row's id changes after a reorder.
            return position;
        }

    }

    class ViewHolder {
        TextView cityName;
        ImageView location;
        TextView tempRange;
        ImageView handle;
        ImageView deleteButton;
        ImageView weatherIcon;
    }

    /**
     * Handles reorder saving, city deletion and showing or hiding the progress dialog, all on the
     * main thread.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CITY_ORDER:
                    // 保存城市列表
                    mDbHelper.changeCityPriority(mCitys);
                    mCityAdapter.notifyDataSetChanged();
                    ((MainActivity) getActivity()).notifyPageDataChanged();
                    break;
                case DELETE_CITY: {
                    String cityId = (String) msg.obj;
                    // Counts the list as it stands now: with more than one city, the city is only
                    // deleted. Deleting the last city clears the database change listener, opens
                    // the add-city screen with startBy set to Welcome, and finishes the activity.
                    if (getCount() > 1) {
                        mDbHelper.deleteCity(cityId);
                        mHandler.sendEmptyMessage(HIDE_PROGRESS);
                    } else {
                        mDbHelper.deleteCity(cityId);
                        mDbHelper.setOnChangeListener(null);
                        mHandler.sendEmptyMessage(HIDE_PROGRESS);

                        Intent intent = new Intent(getActivity(), AddCityActivity.class);
                        intent.putExtra("startBy", "Welcome");
                        startActivity(intent);
                        progressDialog.dismiss();
                        getActivity().finish();
                    }
                    mCityAdapter.notifyDataSetChanged();
                }
                    break;
                case SHOW_PROGRESS:
                    // Dismisses a dialog that is already showing before showing it again; any
                    // exception from show is ignored.
                    if (progressDialog != null && progressDialog.isShowing()
                            && (!getActivity().isFinishing())) {
                        progressDialog.dismiss();
                    }

                    try {
                        progressDialog.show();
                    } catch (Exception e) {
                    }
                    break;
                case HIDE_PROGRESS:
                    // Dismisses only when the dialog is showing and the activity is not finishing.
                    if (progressDialog != null && progressDialog.isShowing()
                            && (!getActivity().isFinishing())) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    }

    @Override
    public void drop(int from, int to) {
        // When from equals to, nothing moves and nothing is saved.
        if (from != to) {
            isCityListChange = true;
            // Removes the item, then inserts it at the target index. For example, with [A,B,C],
            // from 0 to 2: removal gives [B,C], then inserting at 2 gives [B,C,A].
            WeatherProvider.City city = mCitys.get(from);
            mCitys.remove(from);
            mCitys.add(to, city);
            // Moves the checked highlight along with the dragged row.
            mCityList.moveCheckState(from, to);
            // The new order is saved later on the handler, not inside the drop callback.
            Message msg = mHandler.obtainMessage(UPDATE_CITY_ORDER);
            msg.sendToTarget();
        }
    }

    /**
     * Mirrors the adapter's count; DELETE_CITY uses it to detect the last remaining city.
     */
    public int getCount() {
        return mCitys == null ? 0 : mCitys.size();
    }


}
