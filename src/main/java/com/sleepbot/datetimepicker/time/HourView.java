/*
 * Shows one hour number as outlined text whose size scales with the view width. initialize must be
 * called once with the hour and reads radius multipliers from string resources. Until then, or
 * while the width is zero, onDraw draws nothing. The center and text size are computed on the
 * first real draw and cached, so later size changes keep the first values. setHour only stores the
 * number, which shows on the next draw.
 */
package com.sleepbot.datetimepicker.time;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.fourmob.datetimepicker.R;

/**
 * A view that draws the current hour as red text centered in the view.
 */
public class HourView extends View {
    private static final String TAG = "HourView";

    private float hourTextSize;

    private final Paint mPaint = new Paint();
    private int mRed;
    private int mXCenter;
    private int mYCenter;
    private int currentHour;

    private boolean mIsInitialized;
    private boolean mDrawValuesReady;
    private float mAmPmCircleRadiusMultiplier;
    private float mCircleRadiusMultiplier;

    public HourView(Context context) {
        super(context);

        Resources res = context.getResources();
        mRed = res.getColor(R.color.red);
        mPaint.setAntiAlias(true);

        mIsInitialized = false;
        // Shown until initialize supplies an hour.
        currentHour = 12;
    }

    public void initialize(Context context, int hour) {
        // A second call logs an error and ignores the new hour.
        if (mIsInitialized) {
            Log.e(TAG, "CircleView may only be initialized once.");
            return;
        }

        currentHour = hour;
        Resources res = context.getResources();
        // The resource strings must parse as floats, or NumberFormatException is thrown.
        mCircleRadiusMultiplier = Float.parseFloat(res.getString(R.string.circle_radius_multiplier));
        mAmPmCircleRadiusMultiplier = Float.parseFloat(res.getString(R.string.ampm_circle_radius_multiplier));
        mIsInitialized = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        if (viewWidth == 0 || !mIsInitialized) {
            return;
        }

        if (!mDrawValuesReady) {
            mXCenter = getWidth() / 2;
            mYCenter = getHeight() / 2;
            // Example: width 400 gives mXCenter 200, so the size is 100 times the multiplier, and
            // integer division drops the half for odd centers.
            hourTextSize = (mXCenter / 2) * mCircleRadiusMultiplier;
            mDrawValuesReady = true;
        }

        // Draw the hour text, shifting the baseline so it is vertically centered.
        mPaint.setTextSize(hourTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(mRed);
        // Ascent is negative and descent positive. With ascent -30 and descent 8 the sum is -22,
        // halved to -11, so the baseline sits 11 pixels below center.
        int textYCenter = mYCenter - (int) (mPaint.descent() + mPaint.ascent()) / 2;
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawText("" + currentHour, mXCenter, textYCenter, mPaint);

    }

    public void setHour(int hour){
        currentHour = hour;
    }
}
