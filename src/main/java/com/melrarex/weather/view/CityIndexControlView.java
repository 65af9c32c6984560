/*
 * Draws a horizontal row of indicator dots, with the dot at index drawn in the focused bitmap.
 * setIndex or setCount stores the values, recomputes gap (the x of the first dot), then
 * invalidates. onDraw then steps each dot right by one bitmap width plus 10dp.
 */
package com.melrarex.weather.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melrarex.weather.R;
import com.melrarex.weather.util.Utils;

/**
 * 点
 */
public class CityIndexControlView extends View {
    private Bitmap indicator;
    private Bitmap indicatorFocus;
    private Paint mPaint;

    public CityIndexControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CityIndexControlView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Zero, the initial value, draws nothing. An index outside 0..count-1 leaves every dot
     * unfocused.
     */
    private int count;  //指示点的数量
    private int index;  //当前焦点
    private void init(Context context) {
        mPaint = new Paint();
        indicator = BitmapFactory.decodeResource(getResources(), R.drawable.indicator);
        indicatorFocus = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_focused);
    }

    public void setIndex(int count, int index) {
        this.index = index;
        this.count = count;
        initWidth();
        invalidate();
    }

    public void setCount(int count) {
        this.count=count;
        initWidth();
        invalidate();
    }

    /**
     * gap centres the row on half of the screen width minus 20dp, not on this view's own width.
     */
    private float gap;
    private void initWidth() {
        int parity = count % 2;  //0为双数1为奇数
        int halfCount = count / 2;
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int leftRightPadding = (int) (20 * Utils.getDensity());    //10dp, 10
        int contentWidth = screenWidth - leftRightPadding;
        int centerX = contentWidth / 2;    //中心点
        if (parity == 0) {   //双数
            if (count == 1) {   //1
                gap = centerX - halfCount * (indicator.getWidth() + 10 * Utils.getDensity());
            } else {
                // Even count: the centre falls in the 10dp space between the two middle dots, so
                // 5dp is added back. With screen width 1080, density 3 and a 30px dot, centerX is
                // 510 and one step is 60. Count 4 then gives 510 - 120 + 15 = 405, so the dots span
                // 405 to 615.
                gap = centerX - halfCount * (indicator.getWidth() + 10 * Utils.getDensity()) + ((10 * Utils.getDensity()) / 2);
            }
        } else {    //奇数
            // Odd count: the middle dot is centred, so half a dot width (integer division) is
            // subtracted. In the same setup, count 3 gives 510 - 60 - 15 = 435, and the middle dot
            // covers 495 to 525.
            gap = centerX - halfCount * (indicator.getWidth() + 10 * Utils.getDensity()) - indicator.getWidth() / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //栈底开始画, 上面的数覆盖物下面的
        for (int i = 0; i < count; i++) {
            // The focused dot's x is stepped by indicatorFocus's width, while gap was derived from
            // indicator's width.
            if (i == index) {
                //当前的
                canvas.drawBitmap(indicatorFocus, gap + i * (indicatorFocus.getWidth() + 10 * Utils.getDensity()), 0, mPaint); //10 = 间距
            } else {
                //其他的
                canvas.drawBitmap(indicator, gap + i * (indicator.getWidth() + 10 * Utils.getDensity()), 0, mPaint);
            }
        }
    }

}
