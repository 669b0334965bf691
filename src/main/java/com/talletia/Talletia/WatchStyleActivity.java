/*
 * Lets the user browse watch face styles in a pager and send the chosen one to the watch through
 * the connecting service's binder. Style images come from a typed resource array, and a page's
 * index is the style number sent to the watch. Binding scrolls the pager to the watch's current
 * style. Each page selection sends a live preview, and the arrow buttons step through pages and
 * hide at either end. Saving sends the selected index and finishes, while going back ends the
 * preview with 0xFF.
 */
package com.talletia.Talletia;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.talletia.service.TalletiaWatchConnectingService;

public class WatchStyleActivity extends BaseActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;

	private ImageButton mLeftArrowView;
	private ImageButton mRightArrowView;

	/**
	 * Drawable ids in page order; the array length sets the adapter's page count.
	 */
	private int[] mStyleArray;

	private TalletiaWatchConnectingService.WatchConnectingBinder mBinder;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (TalletiaWatchConnectingService.WatchConnectingBinder) service;
			// Once bound, the pager jumps to the style the watch reports, which also sends that
			// style as a preview through onPageSelected.
			mViewPager.setCurrentItem(mBinder.getWatchStyle());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The ids must be read before initView, because the adapter's getCount reads mStyleArray
		// as soon as it is attached. Entries that are not resources give 0, and recycle releases
		// the TypedArray.
		TypedArray icons = getResources().obtainTypedArray(R.array.watch_style_array);
		mStyleArray = new int[icons.length()];
		for (int i = 0; i < icons.length(); i++) {
			mStyleArray[i] = icons.getResourceId(i, 0);
		}
		icons.recycle();
		
		setContentView(R.layout.activity_watch_style);
		initView();
		
		bindService(new Intent(this, TalletiaWatchConnectingService.class), mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
	}
	
	private void initView() {
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_watch_style_save_btn).setOnClickListener(this);
		setTitle(R.string.watch_setting_style);
		
		mViewPager = (ViewPager) findViewById(R.id.activity_watch_style_pager);
		mPagerAdapter = new WatchStyleAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		
		mLeftArrowView = (ImageButton) findViewById(R.id.activity_watch_style_left_arrow);
		mRightArrowView = (ImageButton) findViewById(R.id.activity_watch_style_right_arrow);
		mLeftArrowView.setOnClickListener(this);
		mRightArrowView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int index;
		switch(v.getId()){
		case R.id.content_title_back_btn:
			// Goes through onBackPressed so the preview-ending message is sent as for the system
			// back key.
			onBackPressed();
			break;
		case R.id.activity_watch_style_left_arrow:
			index = mViewPager.getCurrentItem();
			// The bounds checks keep the index within 0 to count-1, so the arrows do nothing at
			// either end.
			if(index > 0){
				mViewPager.setCurrentItem(index - 1);
			}
			break;
		case R.id.activity_watch_style_right_arrow:
			index = mViewPager.getCurrentItem();
			if(index < mPagerAdapter.getCount() - 1){
				mViewPager.setCurrentItem(index + 1);
			}
			break;
		case R.id.activity_watch_style_save_btn:
			if (mBinder != null) {
				// The save path finishes directly and does not pass through onBackPressed, so 0xFF
				// is not sent here.
				mBinder.updateWatchStyle(mViewPager.getCurrentItem());
			}
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// 0xFF ends the preview on the watch
		if (mBinder != null) {
			mBinder.updatePreviewWatchStyle(0xFF);
		}
	}
	
	private class WatchStyleAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mStyleArray.length;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView v = (ImageView) getLayoutInflater().inflate(R.layout.item_watch_style_pager, container, false);
			v.setImageResource(mStyleArray[position]);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Every page change previews that style on the watch as long as the service is bound.
		if (mBinder != null) {
			mBinder.updatePreviewWatchStyle(position);
		}
		// With five styles, the left arrow is hidden on page 0 and the right arrow on page 4, and
		// both show on pages 1 to 3.
		if( position == 0){
			mLeftArrowView.setVisibility(View.GONE);
		}else{
			mLeftArrowView.setVisibility(View.VISIBLE);
		}
		if(position == mPagerAdapter.getCount() - 1){
			mRightArrowView.setVisibility(View.GONE);
		}else{
			mRightArrowView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
}
