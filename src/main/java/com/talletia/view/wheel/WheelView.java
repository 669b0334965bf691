/*
 * Keeps the selection as mCurrentItem plus a pixel offset, mScrollingOffset, and draws the
 * adapter's views for the current item and three on each side. Drags go through the
 * GestureDetector to doScroll. Flings and animated moves run on the Scroller, whose position
 * computeScroll passes to doScroll as deltas from mLastScrollY, and doScroll turns whole item
 * heights into item changes. When a touch ends with the scroller idle, or the scroller finishes,
 * finishScrolling snaps to the nearest item and, once the offset is zero, reports the end of
 * scrolling.
 */
package com.talletia.view.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.talletia.view.wheel.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker that draws the adapter's item views around the current item. Dragging or
 * flinging scrolls it; when the scroll stops, the nearest item snaps to the centre.
 */
public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 5;
	private static final int SCROLL_DURATION = 300;

	private WheelViewAdapter mViewAdapter;
	private int mCurrentItem = 0;
	private boolean mIsCyclic = false;
	private int mItemHeight = 0;
	/**
	 * Pixels the items are scrolled past the current item; positive moves toward later items.
	 */
	private int mScrollingOffset = 0;
	private boolean mIsScrollingPerformed = false;
	private int mLastScrollY;
	/**
	 * Seven slots, one cached view per row drawn; slot i+3 holds the view for item current+i, so
	 * the rows partly shown above and below while scrolling are covered.
	 */
	private View[] mItemViews = new View[VISIBLE_ITEMS + 2];

	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private final Paint mLinePaint = new Paint();
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A data change measures again, which reads the item size anew, and redraws.
			requestLayout();
			invalidate();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mScroller = new Scroller(context);
		mLinePaint.setColor(0xFF33B5E5);
		mLinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching the wheel stops a running fling or snap; mIsScrollingPerformed stays
				// set, so that tap is not reported as a click.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is the previous y minus the current one, so moving the finger up gives
				// a positive value and brings later items.
				doScroll((int) distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				mLastScrollY = 0;
				// Starts from 0 with mLastScrollY reset, so computeScroll passes deltas; the
				// negated velocity matches doScroll's sign, and the wide bounds leave the stop to
				// friction or the list ends.
				mScroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (!mIsScrollingPerformed && mItemHeight > 0) {
					// Counts rows from the centre: with height 250, item height 50 and no offset,
					// y 180 gives floor(80/50) = 1, the next item, and y 110 gives 0.
					int index = getValidIndex(mCurrentItem + (int) Math.floor(
							(e.getY() - getHeight() / 2f + mItemHeight / 2f + mScrollingOffset) / mItemHeight));
					if (index >= 0) {
						for (OnWheelClickedListener listener : mClickingListeners) {
							listener.onItemClicked(WheelView.this, index);
						}
					}
				}
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (mViewAdapter != null) {
			mViewAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mViewAdapter = viewAdapter;
		// viewAdapter must be non-null, since it is registered at once.
		mViewAdapter.registerDataSetObserver(mDataObserver);
		mItemViews = new View[VISIBLE_ITEMS + 2];
		// A shorter adapter clamps the current item without notifying the listeners.
		mCurrentItem = Math.max(0, Math.min(mCurrentItem, mViewAdapter.getItemsCount() - 1));
		mScrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		mIsCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	public void setCurrentItem(int index, boolean animated) {
		int count = mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
		if (count == 0) {
			return;
		}
		// Out-of-range indexes wrap on a cyclic wheel, e.g. -1 with 10 items becomes 9, and are
		// clamped on a wheel that is not cyclic.
		index = mIsCyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
		if (animated && mItemHeight > 0) {
			int steps = index - mCurrentItem;
			// Takes the shorter way round: with 10 items, going from 1 to 9 is 8 steps forward,
			// which becomes 2 steps back.
			if (mIsCyclic && Math.abs(steps) > count / 2) {
				steps += steps > 0 ? -count : count;
			}
			startScrolling();
			mLastScrollY = 0;
			// Subtracting the current offset lands exactly on the target; listeners hear each item
			// passed as doScroll crosses it.
			mScroller.startScroll(0, 0, 0, steps * mItemHeight - mScrollingOffset, SCROLL_DURATION);
		} else {
			mScroller.forceFinished(true);
			mScrollingOffset = 0;
			changeCurrentItem(index);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	private void changeCurrentItem(int index) {
		int oldValue = mCurrentItem;
		if (index != oldValue) {
			mCurrentItem = index;
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, oldValue, index);
			}
		}
	}

	/**
	 * Returns the index wrapped for a cyclic wheel, or -1 when it lies outside the items.
	 */
	private int getValidIndex(int index) {
		int count = mViewAdapter.getItemsCount();
		if (mIsCyclic && count > 0) {
			return ((index % count) + count) % count;
		}
		return index >= 0 && index < count ? index : -1;
	}

	private void startScrolling() {
		if (!mIsScrollingPerformed) {
			mIsScrollingPerformed = true;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	/**
	 * Moves the items by dy pixels, turning whole item heights into current item changes. A
	 * non-cyclic wheel stops at its first and last item.
	 */
	private void doScroll(int dy) {
		int count = mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
		if (count == 0 || mItemHeight == 0) {
			return;
		}
		mScrollingOffset += dy;
		// Integer division truncates toward zero: with item height 50, offset 120 gives 2 steps
		// and 20 pixels left over, and offset -70 gives -1 step and -20.
		int steps = mScrollingOffset / mItemHeight;
		int index = mCurrentItem + steps;
		int offset = mScrollingOffset - steps * mItemHeight;
		if (mIsCyclic) {
			index = ((index % count) + count) % count;
		} else if (index < 0 || (index == 0 && offset < 0) || index >= count || (index == count - 1 && offset > 0)) {
			// Past either end, or pulled beyond the first or last item, the index is clamped, the
			// leftover dropped and any fling stopped.
			index = Math.max(0, Math.min(index, count - 1));
			offset = 0;
			mScroller.forceFinished(true);
		}
		mScrollingOffset = offset;
		changeCurrentItem(index);
		invalidate();
	}

	/**
	 * Snaps a part-scrolled wheel to the nearest item, or reports the end of scrolling.
	 */
	private void finishScrolling() {
		if (mScrollingOffset != 0) {
			// Beyond half an item the wheel snaps on to the neighbour: with item height 50, offset
			// 30 scrolls 20 more, -30 scrolls -20, and 10 scrolls back -10.
			int half = mItemHeight / 2;
			int dy = mScrollingOffset > half ? mItemHeight - mScrollingOffset
					: mScrollingOffset < -half ? -mItemHeight - mScrollingOffset : -mScrollingOffset;
			mLastScrollY = 0;
			// The snap runs through computeScroll, which calls finishScrolling again when it ends;
			// with the offset then zero, the finished listeners are called.
			mScroller.startScroll(0, 0, 0, dy, SCROLL_DURATION);
			invalidate();
		} else if (mIsScrollingPerformed) {
			mIsScrollingPerformed = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			doScroll(y - mLastScrollY);
			mLastScrollY = y;
			if (mScroller.isFinished()) {
				finishScrolling();
			} else {
				invalidate();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || mViewAdapter == null) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Keeps parent containers from taking the vertical drag away from the wheel.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mGestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// If a fling or snap is running, computeScroll calls finishScrolling when it ends instead.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			finishScrolling();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int count = mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
		if (count > 0) {
			// The last item is taken as the widest one.
			View item = mViewAdapter.getItem(count - 1, null, this);
			item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			width = item.getMeasuredWidth();
			mItemHeight = item.getMeasuredHeight();
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(mItemHeight * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewAdapter == null || mItemHeight == 0) {
			return;
		}
		int width = getWidth();
		// Top of the centre row; row i is drawn i item heights from it minus the offset, so a
		// positive offset moves every row up.
		int centerTop = (getHeight() - mItemHeight) / 2;
		int half = mItemViews.length / 2;
		for (int i = -half; i <= half; i++) {
			int index = getValidIndex(mCurrentItem + i);
			if (index < 0) {
				continue;
			}
			// The adapter gets back the view last drawn in this slot for reuse; rows outside a
			// wheel that is not cyclic are skipped.
			View item = mViewAdapter.getItem(index, mItemViews[i + half], this);
			mItemViews[i + half] = item;
			item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
			item.layout(0, 0, width, mItemHeight);
			canvas.save();
			canvas.translate(0, centerTop + i * mItemHeight - mScrollingOffset);
			item.draw(canvas);
			canvas.restore();
		}
		// Lines above and below the centre row mark the current item.
		canvas.drawLine(0, centerTop, width, centerTop, mLinePaint);
		canvas.drawLine(0, centerTop + mItemHeight, width, centerTop + mItemHeight, mLinePaint);
	}
}
