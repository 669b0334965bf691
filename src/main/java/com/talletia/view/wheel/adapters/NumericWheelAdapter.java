/*
 * Supplies a wheel view with one centred text row per whole number in a fixed inclusive range,
 * reusing any TextView the wheel passes back and building a new one otherwise. An item's value is
 * its index plus the minimum, and the blank row the wheel asks for uses the same text view with
 * empty text.
 */
package com.talletia.view.wheel.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter for the whole numbers from minValue to maxValue; index 0 shows minValue.
 */
public class NumericWheelAdapter implements WheelViewAdapter {

	private final Context mContext;
	private final int mMinValue;
	private final int mMaxValue;
	/**
	 * Holds the observers the wheel registers; the range is final, so the adapter itself never
	 * calls notifyChanged.
	 */
	private final DataSetObservable mDataSetObservable = new DataSetObservable();

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		mContext = context;
		mMinValue = minValue;
		mMaxValue = maxValue;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return getTextView(convertView, "");
	}

	@Override
	public int getItemsCount() {
		// The range is inclusive: minValue 1 and maxValue 31 give 31 items, index 0 to 30.
		return mMaxValue - mMinValue + 1;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		return getTextView(convertView, String.valueOf(mMinValue + index));
	}

	private TextView getTextView(View convertView, String text) {
		TextView view;
		if (convertView instanceof TextView) {
			view = (TextView) convertView;
		} else {
			view = new TextView(mContext);
			view.setGravity(Gravity.CENTER);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			// Converts 8 dp to pixels; at density 2.0 the padding is 16 px on every side.
			int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
			view.setPadding(padding, padding, padding, padding);
		}
		view.setText(text);
		return view;
	}
}
