/*
 * Shows one city's cached weather: a full-screen header with current conditions, and below it a
 * single list row holding a six-day forecast strip, a high/low temperature chart, wind, humidity
 * and four index cards. Data comes from the application's weather engine cache by cityId, both in
 * onCreate and again in onResume, and flows through setWeatherInfo into the header views and the
 * adapter. Scrolling the list drives onNewScroll, which fades in a blurred background, shifts both
 * backgrounds for parallax, toggles pull-to-refresh and starts the chart's one-time rise
 * animation. Refreshes are delegated to the data task held by MainActivity.me.
 */
package com.melrarex.weather.fragment;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.melrarex.weather.MainActivity;
import com.melrarex.weather.R;
import com.melrarex.weather.WeatherApplication;
import com.melrarex.weather.adapter.WeatherIconUtils;
import com.melrarex.weather.engine.WeatherInfo;
import com.melrarex.weather.engine.WeatherProvider;
import com.melrarex.weather.util.SafeFormat;
import com.melrarex.weather.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * Listens to the pull-to-refresh scroll view for refresh requests and pull events; the actual
 * scrolling content is the inner ListView, whose scroll listener decides when pulling is allowed.
 */
public class WeatherFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ScrollView>,
        PullToRefreshBase.OnPullEventListener<ScrollView> {

    private ListView mListView;
    /**
     * Cache entry for cityId; may be null when nothing is cached, and every view update checks for
     * that before reading forecasts.
     */
    public WeatherInfo mWeatherInfo;
    private ListAdapter dayAdapter;
    public String cityId;
    private WeatherProvider mWeatherProvider;

    private TextView mCurHighTempTV, mCurLowTempTV,
            mCurWeatherTV, mCurTempTV, mCurWeatherCopyTV;
    private RelativeLayout mCurWeather;
    private View mListHeaderView;
    /**
     * Last forecast passed to updateWeatherView, kept so other code can read what the header
     * currently shows.
     */
    public WeatherInfo.DayForecast forecast;

    private ImageView mNormalImageView;
    private ImageView mBlurredImageView;

    private PullToRefreshScrollView mPullRefreshScrollView;

    private LineChartView chart;
    private LineChartData data;
    private TextView weatherWind;
    private TextView weatherWindSpeed;
    private TextView weatherHumidity;
    private ImageView windDirection;
    private View[] days;
    /**
     * Week-day and month/day formatters use the default locale, so the forecast strip labels
     * follow the device language.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    SimpleDateFormat sdfWeek = new SimpleDateFormat("E");
    SimpleDateFormat sdfMonth = new SimpleDateFormat("M/d");



    /**
     * Available height below the action bar and status bar, computed in initListView; stays -1
     * until then, so scroll handling must not run earlier.
     */
    private int mHeaderHeight = -1;
    /**
     * Previous parallax offset in pixels, needed because offsetTopAndBottom moves views relative
     * to where they already are.
     */
    private int mLastDampedScroll;


    /**
     * Two chart series (index 0 highs, index 1 lows), each with one point per forecast slot,
     * matching the six day views.
     */
    private int numberOfLines = 2;

    private int maxNumberOfLines = 2;
    private int numberOfPoints = 6;


    /**
     * Animation start values: each point is stored lowered by 5 per slot index, and
     * prepareDataAnimation adds that back as the target, so points rise to their real
     * temperatures.
     */
    float[][] loweredTemps = new float[maxNumberOfLines][numberOfPoints];
    /**
     * Same temperatures without the offset, used once the entry animation has already run.
     */
    float[][] realTemps = new float[maxNumberOfLines][numberOfPoints];

    private boolean hasAxes = true;
    private boolean hasAxesNames = true;
    private boolean hasLines = true;
    private boolean hasPoints = true;
    private ValueShape shape = ValueShape.CIRCLE;
    private boolean isFilled = true;
    private boolean hasLabels = false;
    private boolean isCubic = true;
    private boolean hasLabelForSelected = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWeatherProvider = WeatherApplication.getInstance().getWeatherEngine().getWeatherProvider();
        cityId = getArguments().getString("cityId");
        if (cityId != null) {
            mWeatherInfo = WeatherApplication.getInstance().getWeatherEngine().getCache(cityId);
            if (mWeatherInfo != null) {
                setWeatherInfo(mWeatherInfo);
            }
        }
    }

    /**
     * Picks the forecast to show as today and hands it to MainActivity.setTodayInfo, or passes
     * null when there is no cached data. Missing and unparsable entries are skipped; any other
     * exception is swallowed and leaves the activity unchanged.
     */
    public void updateTodayInfo() {
        try {
            if (null != mWeatherInfo) {
                List<WeatherInfo.DayForecast> forecasts = mWeatherInfo.getDayForecast();
                WeatherInfo.DayForecast todayForecast = null;
                /* Get today forecast */
                int i = 0;
                // Scans the last six forecasts in order, so if several parse to day type 1 the
                // latest one wins.
                for (; i < 6; i++) {
                    // Maps slot i onto the tail of the list: with 7 entries, i=0 reads index 1 and
                    // i=5 reads index 6; with 4 entries, slots 0 and 1 get negative indexes and
                    // are skipped.
                    int index = forecasts.size() - (6 - i);
                    WeatherInfo.DayForecast dayForecast = null;
                    if (index >= 0) {
                        dayForecast = forecasts.get(index);
                    }
                    if (dayForecast == null) {
                        continue;
                    }
                    Date date = null;
                    try {
                        date = Utils.yahooDateTimeZoneSdf.parse(dayForecast.getDatetime());
                    } catch (ParseException e) {
                        Log.e("WeatherFragment", e.getMessage());
                        continue;
                    }
                    int type = Utils.getDayType(date);
                    if (type == 1) {
                        todayForecast = dayForecast;
                    }
                }
                if (null == todayForecast) {
                    /* no forecast for today, fall back to the second entry */
                    todayForecast = forecasts.get(1);
                }
                ((MainActivity) getActivity()).setTodayInfo(todayForecast);
            } else {
                // There is nothing cache valid
                /* show empty */
                if (null != ((MainActivity) getActivity())) {
                    ((MainActivity) getActivity()).setTodayInfo(null);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns true when the cached data was not synced on the current local date, comparing the
     * first ten characters of the entry 1 sync timestamp with now formatted by the provider's
     * formatter. Any failure (no cache, fewer than two entries, short strings) also returns true,
     * so missing data always asks for a refresh.
     */
    public boolean needRefreshData() {
        try {
            String dataLastSyncDate = mWeatherInfo.getDayForecast().get(1).getSynctimestamp().substring(0, 10);
            String localCurrentDate = WeatherProvider.localSyncDateSdf.format(new Date()).substring(0, 10);
            return !localCurrentDate.equals(dataLastSyncDate);
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weather, null);
        mListView = (ListView) view.findViewById(R.id.weather_content_listview);
        initListView(view);
        return view;
    }


    /**
     * Wires backgrounds, pull-to-refresh and the list: the header is sized to fill the visible
     * area, and the single adapter row sits below it.
     */
    private void initListView(View view) {

        mNormalImageView = (ImageView) view.findViewById(R.id.weather_background);
        mBlurredImageView = (ImageView) view.findViewById(R.id.weather_background_blurred);
        mNormalImageView.setImageBitmap(SystemUtils.readBitMap(getActivity(), R.raw.bg_na));
        // Blurred layer starts fully transparent; onNewScroll raises its alpha as the header
        // scrolls away.
        mBlurredImageView.getDrawable().setAlpha(0);

        mPullRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.setOnRefreshListener(this);
        mPullRefreshScrollView.setOnPullEventListener(this);
        mListHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.weather_current_condition, null);
        initCurWeatherViews(mListHeaderView);
        int screenHeight = SystemUtils.getDisplayHeight(getActivity());
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.abs__action_bar_default_height);
        int statusBarHeight = SystemUtils.getStatusBarHeight(getActivity());
        // Example: 1920 screen, 168 action bar, 75 status bar gives a 1677 pixel header.
        mHeaderHeight = screenHeight - actionBarHeight - statusBarHeight;
        mListHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
        // Backgrounds are taller than the screen by an eighth of the header (1677/4/2 = 209 in the
        // example, so 2054), which is the parallax travel when the header has scrolled its full
        // height.
        int imageViewHeight = screenHeight - statusBarHeight + mHeaderHeight / 4 / 2;
        mNormalImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageViewHeight));
        mBlurredImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageViewHeight));
        // Header is added before setAdapter, as ListView requires on older platforms, and is not
        // selectable.
        mListView.addHeaderView(mListHeaderView, null, false);
        if (dayAdapter == null) {
            dayAdapter = new ListAdapter();
        }
        mListView.setAdapter(dayAdapter);
        mListView.setOnScrollListener(mOnScrollListener);
        mListView.setSelection(0);
        if (dayAdapter == null) {
            dayAdapter = new ListAdapter();
        }
        mListView.setAdapter(dayAdapter);
    }

    private void initCurWeatherViews(View view) {
        mCurWeather = (RelativeLayout) view.findViewById(R.id.sky_icon);
        mCurWeatherTV = (TextView) view.findViewById(R.id.weather_description);
        mCurHighTempTV = (TextView) view.findViewById(R.id.temp_high);
        mCurLowTempTV = (TextView) view.findViewById(R.id.temp_low);
        mCurTempTV = (TextView) view.findViewById(R.id.temperature);
        mCurWeatherCopyTV = (TextView) view.findViewById(R.id.copyright);
    }

    /**
     * Fills the header from one forecast; a null forecast leaves everything unchanged. An
     * unparsable condition code throws out of this method, so callers wrap it in try/catch.
     */
    private void updateWeatherView(WeatherInfo.DayForecast dayForecast) {
        if (dayForecast != null) {
            forecast = dayForecast;
            // Stored in the field because addCurWeather reads it, so this assignment must come
            // before that call.
            type = Integer.parseInt(dayForecast.getConditionCode());
            try {
                // Background bitmaps are chosen by condition code; a failed load keeps the
                // previous images and the rest of the header still updates.
                mNormalImageView.setImageBitmap(SystemUtils.readBitMap(getActivity(), WeatherIconUtils.getRawNormalBg(type)));
                mBlurredImageView.setImageBitmap(SystemUtils.readBitMap(getActivity(), WeatherIconUtils.getRawBlurBg(type)));
            } catch (Exception e) {

            }
            addCurWeather();
            mCurWeatherTV.setText(WeatherIconUtils.getWeather(WeatherApplication.getInstanceContext(), type));
            // When no current temperature is given, shows the integer mean of high and low, for
            // example (25 + 18) / 2 = 21; unparsable values show "N/A".
            if (!dayForecast.getTemperature().equals("N/A")) {
                mCurTempTV.setText(dayForecast.getTemperature() + "");
            } else {
                try {
                    int tempHigh = SafeFormat.getIntFromString(dayForecast.getTempHigh());
                    int tempLow = SafeFormat.getIntFromString(dayForecast.getTempLow());
                    mCurTempTV.setText((tempHigh + tempLow) / 2 + "");
                } catch (Exception e) {
                    mCurTempTV.setText("N/A");
                }
            }

            mCurHighTempTV.setText(dayForecast.getTempHigh() + "°");
            mCurLowTempTV.setText(dayForecast.getTempLow() + "°");
            mCurWeatherCopyTV.setText("" + dayForecast.getDate());
        }
    }

    /**
     * Clears the condition icon container, whose child views are built by WeatherIconUtils.
     */
    public void removeCurWeather() {
        mCurWeather.removeAllViews();
    }

    int type;

    /**
     * Replaces the condition icon with one built for the current type field, removing any earlier
     * icon first so icons never stack.
     */
    public void addCurWeather() {
        if (mCurWeather.getChildCount() > 0) {
            removeCurWeather();
        }
        mCurWeather.addView(WeatherIconUtils.getWeatherIcon(getActivity(),type));
    }

    /**
     * Stores the new data, redraws the adapter row and updates the header from forecast entry 1.
     * Failures are swallowed, so with fewer than two entries, or before the views exist, the
     * header keeps its old content.
     */
    public void setWeatherInfo(WeatherInfo weatherInfo) {
        mWeatherInfo = weatherInfo;
        if (dayAdapter != null)
            dayAdapter.notifyDataSetChanged();
        try {
            updateWeatherView(mWeatherInfo.getDayForecast().get(1));
        } catch (Exception e) {

        }
    }

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        // Converts list position into a scroll distance in pixels: no children counts as 0, a
        // first child other than the header means the header is fully gone and its full height is
        // used, otherwise the header's negative top is the distance.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            View topChild = view.getChildAt(0);
            if (topChild == null) {
                onNewScroll(0);
            } else if (topChild != mListHeaderView) {
                onNewScroll(mListHeaderView.getHeight());
            } else {
                onNewScroll(-topChild.getTop());
            }
        }
    };
    /**
     * Overall highest high and lowest low found by the adapter; left unchanged when no entry
     * parses.
     */
    int maxTemp;
    int minTemp;
    int mSpace;

    /**
     * Adapter with exactly one row, holding all detail content under the header; getView rebuilds
     * it each time from mWeatherInfo.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout is inflated once and reused; all child lookups below go through
            // ViewHolder.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.layout_weather_content, null);
            }
            // These views are saved in fragment fields each time getView runs, so other methods
            // such as generateData and onNewScroll see the current row's chart.
            weatherHumidity = ViewHolder.get(convertView, R.id.weather_now_humidity);
            windDirection = ViewHolder.get(convertView, R.id.iv_wind_direction);
            weatherWind = ViewHolder.get(convertView, R.id.weather_now_wind);
            weatherWindSpeed = ViewHolder.get(convertView, R.id.weather_wind_speed);

            chart = ViewHolder.get(convertView, R.id.chart);
            chart.setOnValueTouchListener(new ValueTouchListener());


            View clotheIndexView = ViewHolder.get(convertView, R.id.clothe_index);
            View comfortIndexView = ViewHolder.get(convertView, R.id.comfort_index);
            View insolationIndexView = ViewHolder.get(convertView, R.id.insolation_index);
            View sportIndexView = ViewHolder.get(convertView, R.id.sport_index);

            ImageView clotheIndexIcon = (ImageView) clotheIndexView.findViewById(R.id.index_icon_iv);
            ImageView comfortIndexIcon = (ImageView) comfortIndexView.findViewById(R.id.index_icon_iv);
            ImageView insolationIndexIcon = (ImageView) insolationIndexView.findViewById(R.id.index_icon_iv);
            ImageView sportIndexIcon = (ImageView) sportIndexView.findViewById(R.id.index_icon_iv);

            TextView clotheIndexTitle = (TextView) clotheIndexView.findViewById(R.id.index_title_tv);
            TextView comfortIndexTitle = (TextView) comfortIndexView.findViewById(R.id.index_title_tv);
            TextView insolationIndexTitle = (TextView) insolationIndexView.findViewById(R.id.index_title_tv);
            TextView sportIndexTitle = (TextView) sportIndexView.findViewById(R.id.index_title_tv);

            TextView clotheIndexDesc = (TextView) clotheIndexView.findViewById(R.id.index_desc_tv);
            TextView comfortIndexDesc = (TextView) comfortIndexView.findViewById(R.id.index_desc_tv);
            TextView insolationIndexDesc = (TextView) insolationIndexView.findViewById(R.id.index_desc_tv);
            TextView sportIndexDesc = (TextView) sportIndexView.findViewById(R.id.index_desc_tv);

            TextView clotheIndexDetail = (TextView) clotheIndexView.findViewById(R.id.index_detail_tv);
            TextView comfortIndexDetail = (TextView) comfortIndexView.findViewById(R.id.index_detail_tv);
            TextView insolationIndexDetail = (TextView) insolationIndexView.findViewById(R.id.index_detail_tv);
            TextView sportIndexDetail = (TextView) sportIndexView.findViewById(R.id.index_detail_tv);

            clotheIndexIcon.setImageResource(R.drawable.ic_lifeindex_clothes);
            comfortIndexIcon.setImageResource(R.drawable.ic_lifeindex_cold);
            insolationIndexIcon.setImageResource(R.drawable.ic_lifeindex_makeup);
            sportIndexIcon.setImageResource(R.drawable.ic_lifeindex_sport);

            days = new View[6];
            days[0] = ViewHolder.get(convertView, R.id.forecast0);
            days[1] = ViewHolder.get(convertView, R.id.forecast1);
            days[2] = ViewHolder.get(convertView, R.id.forecast2);
            days[3] = ViewHolder.get(convertView, R.id.forecast3);
            days[4] = ViewHolder.get(convertView, R.id.forecast4);
            days[5] = ViewHolder.get(convertView, R.id.forecast5);
            // Without data or a provider only the empty layout with icons is returned; the chart,
            // forecasts and texts keep whatever they last showed.
            if (mWeatherInfo == null)
                return convertView;
            if (mWeatherProvider == null)
                return convertView;

            List<WeatherInfo.DayForecast> forecasts = mWeatherInfo.getDayForecast();
            WeatherInfo.DayForecast todayForecast = null;
            boolean valid = false;

            /* Find the overall temperature range */
            for (int i = 0; i < forecasts.size(); i++) {
                try {
                    WeatherInfo.DayForecast dayForecast = forecasts.get(i);
                    int degreeHigh = Integer.parseInt(dayForecast.getTempHigh());
                    int degreeLow = Integer.parseInt(dayForecast.getTempLow());
                    if (valid == false) {
                        valid = true;
                        maxTemp = degreeHigh;
                        minTemp = degreeLow;
                    } else {
                        if (maxTemp < degreeHigh) {
                            maxTemp = degreeHigh;
                        }
                        if (minTemp > degreeLow) {
                            minTemp = degreeLow;
                        }
                    }
                } catch (Exception e) {
                }
            }

            List<Integer> highdlist = new ArrayList<>();
            List<Integer> lowdlist = new ArrayList<>();
            int i = 5;

            // Walks slots from 5 down to 0 with the same tail mapping as updateTodayInfo;
            // todayForecast ends as the lowest slot whose date is today.
            for (; i >= 0; i--) {
                int index = forecasts.size() - (6 - i);
                WeatherInfo.DayForecast dayForecast = null;
                if (index >= 0) {
                    dayForecast = forecasts.get(index);
                }
                if (setDayForecast(days[i], dayForecast)) {
                    todayForecast = dayForecast;
                }
                try {
                    float highTemp = Integer.parseInt(dayForecast.getTempHigh());
                    float lowTemp = Integer.parseInt(dayForecast.getTempLow());
                    highdlist.add((int) highTemp);
                    lowdlist.add((int) lowTemp);
                    // Example for slot 3 with high 20 and low 12: the animated table stores 5 and
                    // -3, the plain table 20 and 12.
                    loweredTemps[0][i] = highTemp - i * 5;
                    loweredTemps[1][i] = lowTemp - i * 5;
                    realTemps[0][i] = highTemp;
                    realTemps[1][i] = lowTemp;


                } catch (NumberFormatException | NullPointerException e) {
                    // A missing slot or a non-numeric temperature reuses the extremes collected so
                    // far, or the overall range while none has been collected.
                    float high = highdlist.isEmpty() ? maxTemp : getMax(highdlist);
                    float low = lowdlist.isEmpty() ? minTemp : getMin(lowdlist);
                    loweredTemps[0][i] = high;
                    loweredTemps[1][i] = low;
                    realTemps[0][i] = high;
                    realTemps[1][i] = low;


                }
            }

            // Before the first animation, the chart is fed the lowered values so
            // prepareDataAnimation can raise them; afterwards it gets real values directly.
            if (animationPending) {
                generateData(loweredTemps);
            } else {
                generateData(realTemps);
            }
            // Automatic viewport calculation is turned off so the fixed range set below is kept.
            chart.setViewportCalculationEnabled(false);


            chart.setZoomEnabled(false);

            // Vertical range pads the data by 2 degrees each side: highs 20, 25, 22 and lows 10,
            // 8, 12 give top 27 and bottom 6.
            Viewport v = new Viewport(chart.getMaximumViewport());
            v.top = getMax(highdlist) + 2;
            v.bottom = getMin(lowdlist) - 2;

            chart.setMaximumViewport(v);
            chart.setCurrentViewport(v);

            // Entry 1 is the fallback when no slot is dated today; fewer than two forecasts throws
            // and ends getView.
            if (todayForecast == null) {
                /* no forecast for today, fall back to the second entry */
                todayForecast = forecasts.get(1);
            }
            try {
                // Provider returns display-ready text for wind, humidity and temperatures; any
                // failure from here on is printed and the remaining texts keep their old values.
                WeatherInfo.DayForecast prefixedForecast = mWeatherProvider.getWeatherResProvider()
                        .getPreFixedWeatherInfo(getActivity(), todayForecast);


                weatherWind.setText(prefixedForecast.getWindDirection() + prefixedForecast.getWindRank());

                try {
                    // Rotation uses the raw todayForecast wind direction as degrees, not the
                    // prefixed text; a non-numeric value leaves the arrow as it was.
                    windDirection.setRotation((Float.parseFloat(todayForecast.getWindDirection())));
                } catch (NumberFormatException e) {
                }
                // Speed text is cleared rather than shown when the value contains "N/A".
                if (!prefixedForecast.getWindSpeed().contains("N/A")) {
                    String windSpeedText = String.format(getResources().getString(R.string.weather_wind_speed), prefixedForecast.getWindSpeed());
                    weatherWindSpeed.setText(windSpeedText);
                } else {
                    weatherWindSpeed.setText("");
                }


                String humidityText = String.format(getResources().getString(R.string.weather_humidity), prefixedForecast.getHumidity());
                weatherHumidity.setText(humidityText);

                clotheIndexTitle.setText(getResources().getString(R.string.s_zs));
                comfortIndexTitle.setText(getResources().getString(R.string.g_zs));
                insolationIndexTitle.setText(getResources().getString(R.string.l_zs));
                sportIndexTitle.setText(getResources().getString(R.string.y_zs));

                int type = Integer.parseInt(prefixedForecast.getConditionCode());
                sportIndexDesc.setText(WeatherIconUtils.getSportIndex(getActivity(), type));

                // Parsing stops at the first failure, so if the temperature is not numeric, high
                // and low also stay 0 for the index texts.
                int temp = 0, tempHigh = 0, tempLow = 0;
                try {
                    temp = Integer.parseInt(prefixedForecast.getTemperature());
                    tempHigh = Integer.parseInt(prefixedForecast.getTempHigh());
                    tempLow = Integer.parseInt(prefixedForecast.getTempLow());
                } catch (NumberFormatException ignored) {

                }
                clotheIndexDesc.setText(WeatherIconUtils.getClothingIndex(getActivity(), temp));
                comfortIndexDesc.setText(WeatherIconUtils.getComfortIndex(getActivity(), tempHigh, tempLow));
                insolationIndexDesc.setText(WeatherIconUtils.getInsolationIndex(getActivity(), type));

                clotheIndexDetail.setText("");
                comfortIndexDetail.setText("");
                insolationIndexDetail.setText("");
                sportIndexDetail.setText("");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Fills one forecast strip cell with week day, month/day and icon, and returns true only
         * when the date's day type is 1, which the caller treats as today. A null forecast leaves
         * the cell untouched and returns false; an unparsable date prints the error and returns
         * false.
         */
        private boolean setDayForecast(View parentView, WeatherInfo.DayForecast dayForecast) {
            if (dayForecast == null) {
                return false;
            }
            TextView week = (TextView) parentView.findViewById(R.id.weather_forecast_week);
            TextView date = (TextView) parentView.findViewById(R.id.weather_forecast_date);
            ImageView weatherIcon = (ImageView) parentView.findViewById(R.id.weather_forecast_icon);

            Resources r = getResources();

            boolean isToday = false;
            try {
                Date forecastDate = Utils.yahooDateTimeZoneSdf.parse(dayForecast.getDatetime());
                week.setText(sdfWeek.format(forecastDate));
                date.setText(sdfMonth.format(forecastDate));
                weatherIcon.setBackgroundResource(mWeatherProvider.getWeatherResProvider()
                        .getWeatherIconResId(getActivity(), dayForecast.getConditionCode(), null));
                int type = Utils.getDayType(forecastDate);
                // Type 0 keeps the layout's default colours; types 1 and 2 switch to the today and
                // future colours.
                switch (type) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        week.setTextColor(r.getColor(R.color.trend_today_text));
                        date.setTextColor(r.getColor(R.color.trend_today_text));
                        isToday = true;
                        break;
                    }
                    case 2: {
                        week.setTextColor(r.getColor(R.color.trend_future_text));
                        date.setTextColor(r.getColor(R.color.trend_future_text));
                        break;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return isToday;
        }
    }


    /**
     * Child view lookup keyed by resource id, using the SparseArray stored as the view's tag when
     * present and falling back to findViewById for ids not yet held.
     */
    private static class ViewHolder {
        @SuppressWarnings("unchecked")
        public static <T extends View> T get(View view, int id) {
            // The tag must be a SparseArray<View> or null; any other tag type makes this cast
            // throw.
            SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
            if (viewHolder == null) {
                viewHolder = new SparseArray<View>();
            }
            View childView = viewHolder.get(id);
            if (childView == null) {
                childView = view.findViewById(id);
                viewHolder.put(id, childView);
            }
            return (T) childView;
        }
    }


    /**
     * Returns the largest element by parsing each element's toString as an int, for example [20,
     * 25, 22] gives 25. An empty list throws IndexOutOfBoundsException, and a non-integer element
     * throws NumberFormatException.
     */
    public static float getMax(List dlist) {
        float tempMax = Integer.parseInt(dlist.get(0).toString());
        float tempMin = Integer.parseInt(dlist.get(0).toString());
        for (int i = 0; i < dlist.size(); i++) {
            if (tempMin > Integer.parseInt(dlist.get(i).toString())) {
                tempMin = Integer.parseInt(dlist.get(i).toString());
            }
            if (tempMax < Integer.parseInt(dlist.get(i).toString())) {
                tempMax = Integer.parseInt(dlist.get(i).toString());
            }
        }
        return tempMax;
    }

    /**
     * Returns the smallest element with the same parsing and the same failures as getMax; [10, 8,
     * 12] gives 8.
     */
    public static float getMin(List dlist) {
        float tempMax = Integer.parseInt(dlist.get(0).toString());
        float tempMin = Integer.parseInt(dlist.get(0).toString());
        for (int i = 0; i < dlist.size(); i++) {
            if (tempMin > Integer.parseInt(dlist.get(i).toString())) {
                tempMin = Integer.parseInt(dlist.get(i).toString());
            }
            if (tempMax < Integer.parseInt(dlist.get(i).toString())) {
                tempMax = Integer.parseInt(dlist.get(i).toString());
            }
        }
        return tempMin;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cityId != null) {
            mWeatherInfo = WeatherApplication.getInstance().getWeatherEngine().getCache(cityId);
            setWeatherInfo(mWeatherInfo);
        }
        mListView.setSelection(0);
    }

    /**
     * Runs for every scroll callback with the distance in pixels; it relies on mHeaderHeight,
     * chart and mListHeaderView already being set.
     */
    private void onNewScroll(int scrollPosition) {


        // Pulling to refresh is allowed only at the very top; once scrolled, it is disabled unless
        // a refresh is in progress.
        if (scrollPosition == 0) {
            mPullRefreshScrollView.setMode(Mode.PULL_FROM_START);
        } else if (mPullRefreshScrollView.getState() == State.RESET) {
            mPullRefreshScrollView.setMode(Mode.DISABLED);
        } else if (scrollPosition > mHeaderHeight / 2) {
            mPullRefreshScrollView.onRefreshComplete();
            if (((MainActivity) (getActivity())) != null && MainActivity.me.mGetDataTask != null) {
                MainActivity.me.mGetDataTask.cancel(true);
            }
        }
        // The chart rises once, the first time the scroll passes two thirds of the header;
        // animationPending then stays false, so later redraws use real values.
        if (scrollPosition > mHeaderHeight / 1.5 && animationPending) {
            prepareDataAnimation();
            chart.startDataAnimation();
            animationPending = false;
        }
        // fade in the blurred background while the header scrolls away
        float ratio = Math.min(1.5F * -mListHeaderView.getTop() / this.mHeaderHeight, 1.0F);
        int newAlpha = Math.round(255.0F * ratio);
        mBlurredImageView.getDrawable().setAlpha(newAlpha);
        // parallax: move the backgrounds at an eighth of the scroll speed
        int dampedScroll = Math.round(0.125F * scrollPosition);
        int offset = mLastDampedScroll - dampedScroll;
        mBlurredImageView.offsetTopAndBottom(offset);
        mNormalImageView.offsetTopAndBottom(offset);
        mLastDampedScroll = dampedScroll;
    }

    @Override
    public void onPullEvent(PullToRefreshBase<ScrollView> refreshView, State state, Mode direction) {
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        if (MainActivity.me.mGetDataTask == null || MainActivity.me.mGetDataTask.getStatus() != AsyncTask.Status.RUNNING) {
            MainActivity.me.UpdateTask(mPullRefreshScrollView);
        } else {
            mPullRefreshScrollView.onRefreshComplete();
        }
    }

    /**
     * Builds two lines of six points from the given table, with x as the slot index and y as the
     * temperature, and installs them in the current chart; it must run after getView has set
     * chart.
     */
    private void generateData(float[][] temps) {
        List<Line> lines = new ArrayList<Line>();
        for (int i = 0; i < numberOfLines; ++i) {
            List<PointValue> values = new ArrayList<PointValue>();
            for (int j = 0; j < numberOfPoints; ++j) {
                values.add(new PointValue(j, temps[i][j]));
            }

            Line line = new Line(values);
            if (i == 0) {
                line.setColor(lecho.lib.hellocharts.util.ChartUtils.COLOR_ORANGE);
            } else {
                line.setColor(lecho.lib.hellocharts.util.ChartUtils.COLOR_BLUE);
            }
            line.setShape(shape);
            line.setCubic(isCubic);
            line.setFilled(isFilled);
            line.setHasLabels(hasLabels);
            line.setHasLabelsOnlyForSelected(hasLabelForSelected);
            line.setHasLines(hasLines);
            line.setHasPoints(hasPoints);

            lines.add(line);
        }

        data = new LineChartData(lines);

        if (hasAxes) {
            Axis axisX = new Axis().setAutoGenerated(true).setInside(false).setHasLines(true).setTextColor(android.graphics.Color.WHITE).setLineColor(android.graphics.Color.WHITE);
            Axis axisY = new Axis().setAutoGenerated(true).setInside(false).setHasLines(true).setTextColor(android.graphics.Color.WHITE).setLineColor(android.graphics.Color.WHITE);
            data.setAxisXBottom(axisX);
            data.setAxisYLeft(axisY);
        } else {
            data.setAxisXBottom(null);
            data.setAxisYLeft(null);
        }

        // With a negative infinite base value, each filled area reaches down to the bottom of the
        // visible chart instead of stopping at a fixed level.
        data.setBaseValue(Float.NEGATIVE_INFINITY);
        chart.setLineChartData(data);

    }

    private class ValueTouchListener implements lecho.lib.hellocharts.listener.LineChartOnValueSelectListener {

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
        }

        @Override
        public void onValueDeselected() {

        }
    }

    /**
     * True until the entry animation has been started; it also decides which temperature table
     * getView passes to generateData.
     */
    private boolean animationPending = true;

    /**
     * Sets each point's animation target to its stored lowered value plus 5 times its slot,
     * restoring the real temperature: slot 3 stored as 5 targets 20. Does nothing before the first
     * generateData; startDataAnimation must follow.
     */
    private void prepareDataAnimation() {
        if (data == null) {
            return;
        }
        int i = 0;
        for (Line line : data.getLines()) {
            // k counts points on the highs line and j on the lows line, each restarting at zero
            // for its own line.
            int k = 0;
            int j = 0;
            for (PointValue value : line.getValues()) {
                if (i == 0) {
                    value.setTarget(value.getX(), loweredTemps[0][k] + k * 5);
                    k = k + 1;
                }
                if (i == 1) {
                    value.setTarget(value.getX(), loweredTemps[1][j] + j * 5);
                    j = j + 1;
                }
            }
            i++;
        }
    }
}
