/*
 * Inflates the main button, adds one ImageView per item, and animates the items' translation
 * between a closed spot over the main button and points on a quarter circle of radius 100 dp.
 * setExpanded is the single place that changes state. The main button's click toggles it, and an
 * item's click closes the menu before calling the listener with the item's id. Both the item moves
 * and the main button's 45-degree turn take 250 ms.
 */
package com.talletia.view.satellite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talletia.Talletia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A main button in the bottom-left corner. Tapping it opens the item buttons on a quarter circle
 * above and to the right of it, and tapping it again closes them. Tapping an item closes the menu
 * and reports the item's id.
 */
public class SatelliteMenu extends FrameLayout {

	public interface SateliteClickedListener {
		public void eventOccured(int id);
	}

	private static final int DURATION = 250;

	private final ImageView mMainImage;
	private final List<View> mItemViews = new ArrayList<View>();
	private final IDegreeProvider mDegreeProvider = new ArcDegreeProvider();
	private final int mRadius;
	private SateliteClickedListener mItemClickedListener;
	private boolean mIsExpanded = false;

	public SatelliteMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_satellite_main, this, true);
		mMainImage = (ImageView) findViewById(R.id.layout_satellite_img);
		mMainImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(!mIsExpanded);
			}
		});
		// 100 dp in pixels, e.g. 300 at density 3, used both for the open positions and for the
		// extra room that onMeasure reserves.
		mRadius = (int) (100 * getResources().getDisplayMetrics().density);
	}

	public void setMainImage(int resourceId) {
		mMainImage.setImageResource(resourceId);
	}

	public void addItems(List<SatelliteMenuItem> items) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (final SatelliteMenuItem item : items) {
			ImageView view = (ImageView) inflater.inflate(R.layout.layout_satellite_item, this, false);
			view.setImageResource(item.getImgResourceId());
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setExpanded(false);
					if (mItemClickedListener != null) {
						mItemClickedListener.eventOccured(item.getId());
					}
				}
			});
			// The main button stays the last child, so it is drawn over the items.
			addView(view, getChildCount() - 1);
			mItemViews.add(view);
		}
	}

	public void setOnItemClickedListener(SateliteClickedListener listener) {
		mItemClickedListener = listener;
	}

	private void setExpanded(boolean expanded) {
		mIsExpanded = expanded;
		// Angles are computed again from the current item count on every call, so items added
		// later are also placed on the arc.
		float[] degrees = mDegreeProvider.getDegrees(mItemViews.size(), 0);
		for (int i = 0; i < mItemViews.size(); i++) {
			final View view = mItemViews.get(i);
			// Closed, an item sits centred under the main button; open, it moves out by the radius.
			float x = (mMainImage.getWidth() - view.getWidth()) / 2f;
			float y = (view.getHeight() - mMainImage.getHeight()) / 2f;
			if (expanded) {
				double radians = Math.toRadians(degrees[i]);
				// Angle 0 points straight up and 90 straight right: at density 2 (radius 200), an
				// item at 45 degrees moves about 141 pixels right and 141 up.
				x += mRadius * Math.sin(radians);
				y -= mRadius * Math.cos(radians);
				// Items are made visible before the opening animation starts, so they are seen
				// moving out.
				view.setVisibility(View.VISIBLE);
			}
			ViewPropertyAnimator animator = view.animate().translationX(x).translationY(y).setDuration(DURATION);
			if (!expanded) {
				animator.withEndAction(new Runnable() {
					@Override
					public void run() {
						// The check keeps a reopen made during the closing animation from hiding
						// items that are open again.
						if (!mIsExpanded) {
							view.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}
		mMainImage.animate().rotation(expanded ? 45 : 0).setDuration(DURATION);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Room for the open items: the radius beyond the main button, up and to the right.
		setMeasuredDimension(resolveSize(getMeasuredWidth() + mRadius, widthMeasureSpec),
				resolveSize(getMeasuredHeight() + mRadius, heightMeasureSpec));
	}

	/**
	 * Spreads the items evenly from straight up (0 degrees) to the right (90 degrees).
	 */
	private static class ArcDegreeProvider implements IDegreeProvider {
		@Override
		public float[] getDegrees(int childCount, float degreeOffset) {
			float[] degrees = new float[childCount];
			for (int i = 0; i < childCount; i++) {
				// E.g. four items get 0, 30, 60 and 90 degrees; a lone item goes to 45, which also
				// avoids dividing by zero.
				degrees[i] = degreeOffset + (childCount == 1 ? 45 : 90f * i / (childCount - 1));
			}
			return degrees;
		}
	}
}
