/*
 * Shows a swipeable guide whose pages are built from a fixed list of image and text resources,
 * with one radio button per page as a position indicator. On creation it first records in shared
 * preferences that the guide has been shown, then builds the pager, the skip button and the
 * indicator buttons. Page changes keep the checked indicator and the skip button in step with the
 * current page. Only the last page shows its finish button. Both that button and skip close the
 * activity, which returns control to the caller that started it.
 */
package com.talletia.Talletia;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talletia.tools.SharedPreferencesTools;

import java.util.ArrayList;

public class WatchGuideActivity extends BaseActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;

	private TextView mSkipButton;
	private RadioGroup mPagerRadio;

	private int mSelectPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_guide);

		// Marking the guide as shown before any page is seen means leaving by back, skip or finish
		// all count the same; WatchSettingActivity reads this flag to decide whether to launch the
		// guide at all.
		SharedPreferencesTools.setWatchGuideShown(this);

		initView();
	}

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.activity_watch_guide_pager);
		mPagerAdapter = new WatchGuideAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);

		mSkipButton = (TextView) findViewById(R.id.activity_watch_guide_skip_button);
		mSkipButton.setOnClickListener(this);

		mPagerRadio = (RadioGroup) findViewById(R.id.activity_watch_guide_radio);
		// One indicator button per page; its id is the page index
		for (int i = 0; i < mPagerAdapter.getCount(); i++) {
			View btn = getLayoutInflater().inflate(
					R.layout.item_viewpager_radio, null);
			// Using the page index as the view id lets onPageSelected pass the position straight
			// to RadioGroup.check, so four pages give ids 0, 1, 2 and 3.
			btn.setId(i);
			mPagerRadio.addView(btn);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Skip and the last page's finish button share one exit, and the finish button only
		// reaches this listener on the last page because instantiateItem wires it nowhere else.
		case R.id.activity_watch_guide_skip_button:
		case R.id.item_watch_guide_finish_btn:
			finish();
			break;
		}
	}

	private static class WatchGuideItem {
		private final int textResId;
		private final int imageResId;

		/**
		 * The argument order is image first, then text, which is the reverse of the field
		 * declarations above.
		 */
		private WatchGuideItem(int image, int text) {
			textResId = text;
			imageResId = image;
		}
	}

	/**
	 * Builds each page on demand from an item list that is filled once in the constructor and
	 * never changed, so getCount is fixed at four.
	 */
	private class WatchGuideAdapter extends PagerAdapter {

		private final ArrayList<WatchGuideItem> mItems = new ArrayList<WatchGuideItem>();

		private WatchGuideAdapter() {
			mItems.add(new WatchGuideItem(R.drawable.img_watch_guide_connect,
					R.string.watch_guide_connect));
			mItems.add(new WatchGuideItem(R.drawable.img_watch_guide_setting,
					R.string.watch_guide_setting));
			mItems.add(new WatchGuideItem(R.drawable.img_watch_guide_clock,
					R.string.watch_guide_clock));
			mItems.add(new WatchGuideItem(R.drawable.img_watch_guide_sync,
					R.string.watch_guide_sync));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key object, so comparing
			// identities is enough to match a view to its page.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			final WatchGuideItem item = mItems.get(position);
			final int count = getCount();
			View v = getLayoutInflater().inflate(R.layout.item_watch_guide,
					container, false);
			ImageView image = (ImageView) v
					.findViewById(R.id.item_watch_guide_image);
			TextView text = (TextView) v.findViewById(R.id.item_watch_guide_text);
			image.setBackgroundResource(item.imageResId);
			text.setText(item.textResId);
			View finishView = v
					.findViewById(R.id.item_watch_guide_finish_btn);
			// With four items only position 3 keeps the finish button and gets a click listener;
			// every other page hides it with GONE so it takes no layout space.
			if(position == count - 1){
				finishView.setOnClickListener(WatchGuideActivity.this);
			}else{
				finishView.setVisibility(View.GONE);
			}
			// The view was inflated with attachToRoot false, so the adapter must add it to the
			// container itself before returning it as the key.
			container.addView(v);
			return v;
		}

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		mPagerRadio.check(position);
		// On the last page the finish button takes over, so skip is hidden there and shown again
		// when the user swipes back.
		if(position == mPagerAdapter.getCount() - 1){
			mSkipButton.setVisibility(View.GONE);
		}else{
			mSkipButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

}
