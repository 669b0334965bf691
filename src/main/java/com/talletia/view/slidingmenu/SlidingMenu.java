/*
 * Keeps the menu as the bottom child and the content on top, and opens the menu by moving the
 * content right so that only mBehindOffset pixels of it stay on screen. onInterceptTouchEvent
 * takes a gesture when it is a mostly horizontal drag in the direction that changes the state, or
 * a touch on the visible content strip while the menu is open. onTouchEvent acts only when the
 * gesture ends, switching state with no motion in between. showMenu and showContent change
 * mMenuShowing, the content's translation and the menu's visibility together.
 */
package com.talletia.view.slidingmenu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a menu behind a content view. The content slides to the right to show the menu, by
 * showMenu() or a horizontal drag; drags that start on an ignored view are left to that view.
 */
public class SlidingMenu extends RelativeLayout {

	private View mMenu;
	private View mContent;
	private int mBehindOffset;
	private boolean mMenuShowing;
	private final List<View> mIgnoredViews = new ArrayList<View>();
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private boolean mDragging;
	private boolean mIgnoring;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		mMenu.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		// The menu takes only the part that the open content leaves free.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The margin is read only here, so setBehindOffset must be called before setMenu for the
		// menu to fit beside the open content.
		params.rightMargin = mBehindOffset;
		addView(mMenu, 0, params);
	}

	public View getMenu() {
		return mMenu;
	}

	public void setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * @param offset how much of the content stays visible while the menu is open, in pixels
	 */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		if (mMenu != null) {
			mMenu.setVisibility(View.VISIBLE);
		}
		if (mContent != null) {
			// E.g. width 1080 and offset 200 move the content 880 pixels right; the width is read
			// now, so before layout it is 0 and the content does not move.
			mContent.setTranslationX(Math.max(0, getWidth() - mBehindOffset));
		}
	}

	public void showContent() {
		mMenuShowing = false;
		if (mContent != null) {
			mContent.setTranslationX(0);
		}
		if (mMenu != null) {
			mMenu.setVisibility(View.INVISIBLE);
		}
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void addIgnoredView(View v) {
		mIgnoredViews.add(v);
	}

	public void removeIgnoredView(View v) {
		mIgnoredViews.remove(v);
	}

	public void clearIgnoredViews() {
		mIgnoredViews.clear();
	}

	private boolean isInIgnoredView(MotionEvent ev) {
		Rect rect = new Rect();
		for (View v : mIgnoredViews) {
			if (v != null && v.getGlobalVisibleRect(rect)
					&& rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			mIgnoring = false;
			if (mMenuShowing && mContent != null && ev.getX() >= mContent.getTranslationX()) {
				// A tap on the visible strip of the content closes the menu.
				mDragging = true;
			} else {
				// The whole gesture stays with an ignored view that it starts on.
				mIgnoring = isInIgnoredView(ev);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// The drag must go past the slop, be longer than its vertical travel, and go right
			// while closed or left while open.
			if (!mDragging && !mIgnoring && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
					&& (dx > 0) != mMenuShowing) {
				mDragging = true;
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Only the end of the gesture counts: a drag past the slop picks the state by its
		// direction, and anything shorter, such as a tap on the content strip, closes an open
		// menu.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			float dx = ev.getX() - mDownX;
			if (Math.abs(dx) > mTouchSlop) {
				if (dx > 0) {
					showMenu();
				} else {
					showContent();
				}
			} else if (mMenuShowing) {
				showContent();
			}
			mDragging = false;
		}
		// Claiming every event keeps the rest of a taken gesture, including its ACTION_UP, coming
		// to this method.
		return true;
	}
}
