/*
 * Plots daily forecast highs and lows as two connected lines over a grid. setForecasts parses each
 * forecast into a DayTemp, tracks minTemp and maxTemp, and only then builds the paints, so it must
 * run before the first draw. onDraw reads the current size and derives the row height mSpace and
 * six column x positions. It then draws the grid, the high line with day dots, the low line with
 * night dots, and the date labels along the bottom.
 */
package com.melrarex.weather.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melrarex.weather.R;
import com.melrarex.weather.engine.WeatherInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TemperatureGraphView extends View {
    /**
     * One plotted column: date holds the month/day label, empty when the date does not parse;
     * topTemp and lowTemp hold the parsed high and low.
     */
    class DayTemp {
        String date = "";
        int topTemp;
        int lowTemp;
    }

    private Paint mPointPaint;
    private Paint mLinePaint;
    private Paint mTextPaint;
    private Paint mPath1Paint;
    private Paint mPath2Paint;

    private Paint mFramePaint;

    private ArrayList<DayTemp> dayTemps;

    private int minTemp;    //最低
    private int maxTemp;    //最高

    /**
     * Input dates are parsed with English month abbreviations; sdfMonth reformats them as
     * month/day in the default locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    SimpleDateFormat sdfMonth = new SimpleDateFormat("M/d");

    /**
     * 每份高度
     */
    int mSpace;
    /**
     * Centre x of the six columns, filled by spaceHeightWidth. With exactly six slots, dayTemps
     * may hold at most six entries.
     */
    int[] dx = new int[6];

    /**
     * 视图高度
     */
    private int viewHeight;
    /**
     * 视图宽度
     */
    private int viewWidth;

    private int textSize = 11;

    public TemperatureGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        dayDot = BitmapFactory.decodeResource(getResources(), R.drawable.p_day, opt);
        greyDot = BitmapFactory.decodeResource(getResources(), R.drawable.p_grey, opt);
        nightDot = BitmapFactory.decodeResource(getResources(), R.drawable.p_night, opt);

        mPointPaint = new Paint();
        mPointPaint.setAntiAlias(true);
        mPointPaint.setDither(true);
        mPointPaint.setStyle(Paint.Style.STROKE);
        mPointPaint.setStrokeJoin(Paint.Join.ROUND);
        mPointPaint.setStrokeCap(Paint.Cap.ROUND);
        // mDensity is already set here, because field initializers run before the constructor body
        // wherever they appear in the class.
        textSize = (int) (textSize * mDensity);
    }

    public TemperatureGraphView(Context context) {
        this(context, null);
    }

    private final float mDensity = getResources().getDisplayMetrics().density;

    private Bitmap dayDot;
    private Bitmap nightDot;
    private Bitmap greyDot;

    public void setForecasts(ArrayList<WeatherInfo.DayForecast> forecasts) {  //获取天气数据, 设置遍历最低温度, 最高温度
        dayTemps = new ArrayList<>(forecasts.size());
        boolean firstDate = false;  //第一天, true已经遍历了第一天的数据
        for (int j = 0; j < forecasts.size(); j++) {
            try {
                WeatherInfo.DayForecast day = forecasts.get(j);
                DayTemp dt = new DayTemp();
                // The entry is added before parsing, so a forecast that throws still keeps its
                // slot and stays aligned with the input days.
                dayTemps.add(dt);

                Date date = sdf.parse(day.getDate());
                dt.date = sdfMonth.format(date);

                int high = Integer.parseInt(day.getTempHigh());
                int low = Integer.parseInt(day.getTempLow());

                dt.topTemp = high;
                dt.lowTemp = low;

                if (!firstDate) {   //没有top和low
                    firstDate = true;
                    maxTemp = high;
                    minTemp = low;
                    // Example: if day 0 fails and day 1 gives 25 and 17, day 0 also gets 25 and
                    // 17. An entry that fails after the first valid one repeats the temperatures
                    // of the entry before it and does not widen the range.
                    if (j > 0) {    //前面解析失败的天数用第一个有效值填充
                        for (int i = 0; i < j; i++) {
                            dayTemps.get(i).lowTemp = low;
                            dayTemps.get(i).topTemp = high;
                        }
                    }
                } else {
                    if (maxTemp < high) {   //最大的
                        maxTemp = high;
                    }
                    if (minTemp > low) {    //最小的
                        minTemp = low;
                    }
                }
            } catch (Exception e) {
                if (firstDate) {
                    dayTemps.get(j).topTemp = dayTemps.get(j - 1).topTemp;
                    dayTemps.get(j).lowTemp = dayTemps.get(j - 1).lowTemp;
                }
            }
        }
        // If no forecast parsed, minTemp and maxTemp keep their earlier values, which are 0 on a
        // new view.
        init();
    }

    /**
     * 初始化画笔等属性
     */
    private void init() {
        //初始化边框画笔
        mFramePaint = new Paint();
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.argb(68, 255, 255, 255));
        mFramePaint.setStrokeWidth(1);
        mFramePaint.setAntiAlias(false);

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setColor(Color.argb(0xff, 0xaa, 0xaa, 0xaa));

        //初始化文字画笔
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(textSize);

        //初始化path
        mPath1Paint = new Paint();
        mPath1Paint.setColor(Color.argb(20, 255, 255, 255));

        //初始化path2
        mPath2Paint = new Paint();
        mPath2Paint.setColor(Color.argb(10, 255, 255, 255));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    /**
     * 视图高度
     */
    private int measureHeight(int heightMeasureSpec) {
        // Under EXACTLY and AT_MOST the spec size is used. Under UNSPECIFIED only the vertical
        // padding is returned.
        int result = 0;
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = getPaddingBottom() + getPaddingTop();
            if (specMode == MeasureSpec.AT_MOST) {
                result = specSize;
            }
        }
        return result;
    }

    /**
     * 视图宽度
     */
    private int measureWidth(int widthMeasureSpec) {
        // EXACTLY and AT_MOST take the spec size and UNSPECIFIED the horizontal padding.
        int result = 0;
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (specMode == MeasureSpec.UNSPECIFIED) {
                result = getPaddingLeft() + getPaddingRight();
            } else {
                result = specSize;
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewHeight = this.getHeight();
        viewWidth = this.getWidth();
        spaceHeightWidth(); //格子高度和X坐标
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;   //字符高

        int dateHeight = 15;    //顶部预留高度
        int topHeight = dateHeight;
        // With maxTemp 30 and minTemp 18 there are 14 rows, drawn as 15 horizontal lines.
        int hTemperature = maxTemp - minTemp + 2;   //上下各预留一行
        // Lines end at y + r, half a dot width below each dot's top edge.
        float r = dayDot.getWidth() / 2;

        for (int i = 0; i < dayTemps.size(); i++) {
            // Vertical lines are drawn only for columns with data, but horizontal lines always run
            // from dx[0] to dx[5].
            canvas.drawLine(dx[i], topHeight, dx[i], topHeight + mSpace * (hTemperature), mFramePaint);
        }
        for (int i = 0; i <= hTemperature; i++) {
            canvas.drawLine(dx[0], topHeight + mSpace * (i), dx[5], topHeight + mSpace * (i), mFramePaint);
        }

        //Top
        mLinePaint.setColor(0xffffcc33);
        for (int i = 0; i < dayTemps.size(); i++) {
            // y grows downward, so a high equal to maxTemp sits one row down. With mSpace 18, a
            // high of 28 under maxTemp 30 gives (30 - 28 + 1) * 18 = 54, measured from the view
            // top without topHeight.
            float hTop = (maxTemp - dayTemps.get(i).topTemp + 1) * mSpace;
            if (i < dayTemps.size() - 1) {
                float hTop2 = (maxTemp - dayTemps.get(i + 1).topTemp + 1) * mSpace;
                canvas.drawLine(dx[i], hTop + r, dx[i + 1], hTop2 + r, mLinePaint);
            }
            // The label's baseline sits at the dot's top edge, so the text appears just above the
            // dot; both are drawn 10px left of the column centre.
            canvas.drawText(dayTemps.get(i).topTemp + "°", dx[i] - 10, hTop, mTextPaint);
            canvas.drawBitmap(dayDot, dx[i] - 10, hTop, mPointPaint);
        }
        //Low
        mLinePaint.setColor(0xff00ccff);
        for (int i = dayTemps.size() - 1; i >= 0; i--) {
            int hLow = (maxTemp - dayTemps.get(i).lowTemp + 1) * mSpace;
            if (i > 0) {
                int hLow2 = (maxTemp - dayTemps.get(i - 1).lowTemp + 1) * mSpace;
                canvas.drawLine(dx[i], hLow + r, dx[i - 1], hLow2 + r, mLinePaint);
            }
            // The low label is placed below its dot, 2.5 radii plus 10px under the dot's top.
            canvas.drawText(dayTemps.get(i).lowTemp + "°", dx[i] - 10, hLow + 2.5f * r + 10, mTextPaint);
            canvas.drawBitmap(nightDot, dx[i] - 10, hLow, mPointPaint);
        }

        for (int i = 0; i < dayTemps.size(); i++) {
            String date = dayTemps.get(i).date;
            //日期居中（每字符约5像素）
            canvas.drawText(date, dx[i] - (date.length() * 5), viewHeight - mSpace / 2 + 5, mTextPaint);
        }
    }

    /**
     * 获取每格高度与各点X坐标
     */
    private void spaceHeightWidth() {
        // Example: height 300, maxTemp 30, minTemp 18. The range 12 is under 20, so mSpace = 280 /
        // 15 = 18 with integer division. Ranges of 20 or more divide by range + 10 instead, which
        // gives shorter rows.
        int temperatureRow = maxTemp - minTemp;
        if (temperatureRow < 20) {
            mSpace = (viewHeight - 20) / (temperatureRow + 3);
        } else {
            mSpace = (viewHeight - 20) / (temperatureRow + 10);
        }
        //求各个点X坐标值
        dx[0] = viewWidth * 1 / 12;
        dx[1] = viewWidth * 3 / 12;
        dx[2] = viewWidth * 5 / 12;
        dx[3] = viewWidth * 7 / 12;
        dx[4] = viewWidth * 9 / 12;
        dx[5] = viewWidth * 11 / 12;
    }

}
