/*
 * Draws 28 index labels stacked in equal slots down the view and turns touches into the label
 * under the finger. Touch handling keeps the touched slot in mTouchedIndex and calls invalidate so
 * that onDraw shades the bar and draws that label red and bold. The listener is called only when
 * the slot changes, and lifting or cancelling clears the highlight without a callback.
 */
package com.talletia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical index bar: "*" (located city), "#" (hot cities) and A to Z. Touching or sliding
 * over it reports the letter under the finger each time it changes.
 */
public class LetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "*", "#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
			"Z" };

	private OnTouchingLetterChangedListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mTouchedIndex = -1;	// -1 when not touched

	public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTouchedIndex >= 0) {
			canvas.drawColor(0x33000000);
		}
		float slot = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(Math.min(slot * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mTouchedIndex ? Color.RED : Color.GRAY);
			mPaint.setFakeBoldText(i == mTouchedIndex);
			// Centres each label vertically in its slot: ascent is negative, so subtracting ascent
			// and descent and halving puts the middle of the text at the middle of the slot.
			float baseline = slot * i + (slot - mPaint.ascent() - mPaint.descent()) / 2;
			canvas.drawText(LETTERS[i], getWidth() / 2f, baseline, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouchedIndex = -1;
			invalidate();
			return true;
		}
		// Maps the finger's y to a slot by proportion, e.g. height 560 and y 100 give 100/560*28 =
		// 5, the label "D"; the clamp keeps drags above or below the bar on the first or last
		// label.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		if (index != mTouchedIndex) {
			mTouchedIndex = index;
			invalidate();
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS[index]);
			}
		}
		return true;
	}
}
