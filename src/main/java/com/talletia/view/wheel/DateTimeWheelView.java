/*
 * Five-wheel picker for year, month, day, hour and minute that converts to and from a millisecond
 * timestamp through one Calendar. The wheels are found among the child views only when attached,
 * so setTime before then just stores the time, and onAttachedToWindow pushes it onto the wheels.
 * getTime reads the wheels, so it needs the view attached. Changing the year or month rebuilds the
 * day wheel to that month's length.
 */
package com.talletia.view.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.talletia.Talletia.R;
import com.talletia.view.wheel.adapters.NumericWheelAdapter;

import java.util.Calendar;

public class DateTimeWheelView extends LinearLayout implements
        OnWheelChangedListener {

    private WheelView mYearWheelView;
    private WheelView mMonthWheelView;
    private WheelView mDayWheelView;
    private WheelView mHourWheelView;
    private WheelView mMinuteWheelView;

    /**
     * Keeps updateCurrentValue from touching wheels before they are looked up.
     */
    private boolean mIsAttachedToWindow = false;
    private final Calendar mCalendar = Calendar.getInstance();

    public DateTimeWheelView(Context context) {
        super(context);
    }

    public DateTimeWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateTimeWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTime(long timestamp) {
        mCalendar.setTimeInMillis(timestamp);
        updateCurrentValue();
    }

    public long getTime() {
        // Indexes map to values by fixed offsets: year index 0 is 2014, month index equals
        // Calendar's zero-based month, and day index 27 gives day 28. Seconds and milliseconds
        // keep whatever the calendar last held.
        mCalendar.set(mYearWheelView.getCurrentItem() + 2014,
                mMonthWheelView.getCurrentItem(),
                mDayWheelView.getCurrentItem() + 1,
                mHourWheelView.getCurrentItem(),
                mMinuteWheelView.getCurrentItem());
        return mCalendar.getTimeInMillis();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context context = getContext();

        mYearWheelView = (WheelView) findViewById(R.id.date_time_wheel_year);
        // The year wheel starts at 2014, the same offset used by getTime and updateCurrentValue.
        mYearWheelView.setViewAdapter(new NumericWheelAdapter(context, 2014,
                2100));
        // Only year and month get the listener, as they alone change how many days the day wheel
        // needs.
        mYearWheelView.addChangingListener(this);

        mMonthWheelView = (WheelView) findViewById(R.id.date_time_wheel_month);
        mMonthWheelView.setViewAdapter(new NumericWheelAdapter(context, 1, 12));
        mMonthWheelView.addChangingListener(this);
        mMonthWheelView.setCyclic(true);

        mDayWheelView = (WheelView) findViewById(R.id.date_time_wheel_day);
        mDayWheelView.setViewAdapter(new NumericWheelAdapter(context, 1, 31));
        mDayWheelView.setCyclic(true);

        mHourWheelView = (WheelView) findViewById(R.id.date_time_wheel_hour);
        mHourWheelView.setViewAdapter(new NumericWheelAdapter(context, 0, 23));
        mHourWheelView.setCyclic(true);

        mMinuteWheelView = (WheelView) findViewById(R.id.date_time_wheel_minute);
        mMinuteWheelView.setViewAdapter(new NumericWheelAdapter(context, 0, 59));
        mMinuteWheelView.setCyclic(true);

        // Set before updateCurrentValue so a time passed earlier through setTime reaches the
        // wheels now.
        mIsAttachedToWindow = true;
        updateCurrentValue();
    }

    /**
     * Updates the wheels from the stored calendar
     */
    private void updateCurrentValue() {
        if (mIsAttachedToWindow) {
            mYearWheelView.setCurrentItem(mCalendar.get(Calendar.YEAR) - 2014);
            mMonthWheelView.setCurrentItem(mCalendar.get(Calendar.MONTH)); // month from 0-11
            mDayWheelView.setCurrentItem(mCalendar.get(Calendar.DAY_OF_MONTH) - 1); // day of month from 1-31
            mHourWheelView.setCurrentItem(mCalendar.get(Calendar.HOUR_OF_DAY));
            mMinuteWheelView.setCurrentItem(mCalendar.get(Calendar.MINUTE));
        }
    }

    /**
     * Wheel changed listener
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {

        // A fresh calendar is moved to day 1 before the year and month are set, so a large current
        // day cannot roll it into the next month. For a leap-year February maxDays is 29, so a
        // selected day 31 becomes min(29, 31) = 29, index 28.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, 2014 + mYearWheelView.getCurrentItem());
        calendar.set(Calendar.MONTH, mMonthWheelView.getCurrentItem());
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The new adapter sizes the day wheel to the month; the clamp below keeps the current
        // index inside it.
        mDayWheelView.setViewAdapter(new NumericWheelAdapter(getContext(), 1, maxDays));
        int curDay = Math.min(maxDays, mDayWheelView.getCurrentItem() + 1);
        mDayWheelView.setCurrentItem(curDay-1, true);
     }
}
