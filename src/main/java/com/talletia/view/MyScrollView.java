/*
 * Maps a fraction between 0 and 1 to a horizontal scroll pixel and back, using the range by which
 * the single child is wider than the view. A fraction set before layout waits in mPendingFraction,
 * where -1 means none, until onLayout finds a range. Each later scroll change, whether by the user
 * or by scrollTo, is reported to the listener as a fraction while the range is nonzero.
 */
package com.talletia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A horizontal dial whose position is read and set as a fraction 0..1 of its scroll range.
 */
public class MyScrollView extends HorizontalScrollView {

	public interface onScrollChangeListener {
		void onScrollChange(float scrollValue);
	}

	private onScrollChangeListener mListener;
	private float mPendingFraction = -1;
	// The fraction last set and the pixel it went to: while the dial stays there, that fraction
	// is reported back unchanged, not one rebuilt from the rounded pixel.
	private float mSetFraction;
	private int mSetPixel = -1;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangeListener(onScrollChangeListener listener) {
		mListener = listener;
	}

	private int getScrollRange() {
		// Zero with no child, or with a child no wider than the view, which makes scrollTo(float)
		// defer the fraction.
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
	}

	/**
	 * Scrolls to a fraction of the range; before layout the position is applied once the range
	 * is known.
	 */
	public void scrollTo(float fraction) {
		int range = getScrollRange();
		if (range == 0) {
			mPendingFraction = fraction;
		} else {
			mSetFraction = fraction;
			// E.g. range 1000 and fraction 0.3337 give pixel 334, and onScrollChanged then reports
			// 0.3337 rather than 0.334.
			mSetPixel = Math.round(fraction * range);
			scrollTo(mSetPixel, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mPendingFraction >= 0 && getScrollRange() > 0) {
			float fraction = mPendingFraction;
			mPendingFraction = -1;
			scrollTo(fraction);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int range = getScrollRange();
		if (mListener != null && range > 0) {
			mListener.onScrollChange(l == mSetPixel ? mSetFraction : (float) l / range);
		}
	}
}
