/*
 * Stacks a header loading layout, the view built by the subclass and a footer loading layout, and
 * reveals the header or footer by scrolling this container. onInterceptTouchEvent uses the drag
 * direction, the mode and whether the inner view can still scroll that way to pick the end being
 * pulled. onTouchEvent then scrolls by half the finger's travel and updates that layout. On
 * release it either starts a refresh, holding the layout in view and calling the listener, or
 * animates back. No pull is taken while mRefreshing is set, until onRefreshComplete scrolls back
 * and resets both layouts.
 */
package com.talletia.view.pullToRefresh;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.talletia.view.pullToRefresh.internal.LoadingLayout;

/**
 * Holds a scrollable view between a header and a footer loading layout. Pulling down at the
 * start or up at the end, as the mode allows, far enough and releasing starts a refresh, which
 * lasts until {@link #onRefreshComplete()}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float FRICTION = 2.0f;

	private final T mRefreshableView;
	private final LoadingLayout mHeaderLayout;
	private final LoadingLayout mFooterLayout;
	private final int mTouchSlop;
	// Layouts set no mode, and their screens handle both pulls, so both ends are on by default.
	private Mode mMode = Mode.BOTH;
	private Mode mCurrentMode;	// the end being pulled or refreshed
	private boolean mIsBeingDragged;
	private boolean mRefreshing;
	private float mInitialY;
	private ObjectAnimator mScrollAnimator;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = new LoadingLayout(context, true);
		mFooterLayout = new LoadingLayout(context, false);
		// createRefreshableView runs inside this constructor, before a subclass's own fields are
		// initialised, so an override must not depend on them.
		mRefreshableView = createRefreshableView(context);
		addView(mHeaderLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mFooterLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	protected abstract T createRefreshableView(Context context);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public void onRefreshComplete() {
		if (mRefreshing) {
			mRefreshing = false;
			smoothScrollTo(0);
		}
		mHeaderLayout.reset();
		mFooterLayout.reset();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The refreshable view fills this view; the loading layouts sit just above and below it,
		// outside the bounds, and are shown by scrolling.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mHeaderLayout.measure(widthMeasureSpec, unspecified);
		mFooterLayout.measure(widthMeasureSpec, unspecified);
		LayoutParams header = (LayoutParams) mHeaderLayout.getLayoutParams();
		header.height = mHeaderLayout.getMeasuredHeight();
		// A negative top margin equal to its height lifts the header above the top edge, so at
		// scrollY 0 the top of the refreshable view is the first thing visible.
		header.topMargin = -header.height;
		mFooterLayout.getLayoutParams().height = mFooterLayout.getMeasuredHeight();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			mRefreshableView.getLayoutParams().height = MeasureSpec.getSize(heightMeasureSpec);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// During a refresh, or with pulling disabled, the inner view keeps every touch.
		if (mMode == Mode.DISABLED || mRefreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = event.getY() - mInitialY;
			if (!mIsBeingDragged && Math.abs(deltaY) > mTouchSlop) {
				// canScrollVertically(-1) being false means the inner view is at its top, so a
				// downward drag past the slop pulls the header; the footer needs the inner view at
				// its bottom and an upward drag.
				if (deltaY > 0 && mMode.permitsPullFromStart()
						&& !mRefreshableView.canScrollVertically(-1)) {
					mCurrentMode = Mode.PULL_FROM_START;
					mIsBeingDragged = true;
				} else if (deltaY < 0 && mMode.permitsPullFromEnd()
						&& !mRefreshableView.canScrollVertically(1)) {
					mCurrentMode = Mode.PULL_FROM_END;
					mIsBeingDragged = true;
				}
				// The start point moves to where the slop was crossed, so the pull starts from
				// zero; it also moves when neither end was taken, so the slop is measured again
				// from here.
				mInitialY = event.getY();
			}
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsBeingDragged) {
			return false;
		}
		boolean fromStart = mCurrentMode == Mode.PULL_FROM_START;
		LoadingLayout layout = fromStart ? mHeaderLayout : mFooterLayout;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mScrollAnimator != null) {
				mScrollAnimator.cancel();
			}
			// FRICTION halves the finger's travel: a 120-pixel drag down gives scroll -60, which
			// shows 60 pixels of the header.
			float scroll = (mInitialY - event.getY()) / FRICTION;
			// Clamping to one sign keeps a pull from the start from swinging past zero into the
			// footer, and the other way round.
			int scrollY = Math.round(fromStart ? Math.min(scroll, 0) : Math.max(scroll, 0));
			scrollTo(0, scrollY);
			layout.pull(Math.abs(scrollY), Math.abs(scrollY) >= layout.getHeight());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			// Only a real lift can start a refresh, and a cancel always springs back. The height
			// check stops a zero-height layout, for which any release distance would pass, from
			// refreshing.
			if (event.getActionMasked() == MotionEvent.ACTION_UP && layout.getHeight() > 0
					&& Math.abs(getScrollY()) >= layout.getHeight()) {
				mRefreshing = true;
				layout.refreshing();
				// Scrolls to exactly the layout's height so the spinner stays fully in view while
				// the listener works.
				smoothScrollTo(fromStart ? -layout.getHeight() : layout.getHeight());
				callRefreshListener(fromStart);
			} else {
				smoothScrollTo(0);
				layout.reset();
			}
			break;
		}
		return true;
	}

	private void callRefreshListener(boolean fromStart) {
		// Only one listener is ever set, because each setter clears the other; OnRefreshListener2
		// is also told which end was pulled.
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (fromStart) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	private void smoothScrollTo(int scrollY) {
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
		}
		// Animates the real scrollY from where the pull left it; a new drag move cancels it so
		// that the finger and the animation do not fight.
		mScrollAnimator = ObjectAnimator.ofInt(this, "scrollY", getScrollY(), scrollY);
		mScrollAnimator.setDuration(200).start();
	}
}
