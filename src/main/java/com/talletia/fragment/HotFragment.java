/*
 * Shows the "hot" record list with a header carousel of topic banners above it, both filled from
 * one network result. postResult splits a TrackListModel into topics for the carousel and tracks
 * for the base class's list, then updateTopicPager rebuilds the header, the page-indicator radio
 * buttons and the auto-advance timer. Auto-advance runs through mHandler: each delayed message
 * makes handleMessage move to the next page, and that page change fires onPageSelected, which
 * schedules the next message. onPause, onDetach, an empty topic list and any single-topic list all
 * stop this cycle, and mPause keeps it stopped while the fragment is paused.
 */
package com.talletia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.Talletia.TopicActivity;
import com.talletia.db.Constants;
import com.talletia.model.TopicModel;
import com.talletia.model.TrackListModel;
import com.talletia.view.UrlImageView;
import com.talletia.view.pullToRefresh.PullToRefreshBase;

import java.util.ArrayList;

public class HotFragment
		extends
			BaseRecordFragment
		implements
			ViewPager.OnPageChangeListener,
			View.OnClickListener,
			Handler.Callback,
			MainFragment.OnCityChangeListener {

	/**
	 * Set between onPause and onResume so that page changes made during that time do not restart
	 * the auto-advance timer.
	 */
	private boolean mPause;
	/**
	 * One-based page number for the hot list, reset to 1 on pull-down and city change and
	 * incremented on pull-up.
	 */
	private int mPage = 1;

	private RadioGroup mPagerRadio;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private ArrayList<TopicModel> mTopicList;
	private View mHeaderView;
	private final Handler mHandler = new Handler(this);
	/**
	 * Index of the banner now shown; onClick reads it to find the topic, so a tap opens the
	 * current page's topic.
	 */
	private int mTopicIndex = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ListView list = getPullToRefreshListView().getRefreshableView();
		mHeaderView = getActivity().getLayoutInflater().inflate(R.layout.layout_fragment_hot_topic, list, false);
		mPagerAdapter = new TopicAdapter();
		mViewPager = (ViewPager) mHeaderView.findViewById(R.id.layout_fragment_hot_topic_pager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		mPagerRadio = (RadioGroup) mHeaderView.findViewById(R.id.layout_fragment_hot_topic_pager_radio);

		// Asks the parent list not to intercept touches, so a horizontal swipe on the banner pages
		// it instead of scrolling or refreshing the list.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		MainActivity main = (MainActivity) getActivity();
		// Keeps swipes on the banner from opening the activity's sliding menu; onDestroyView
		// clears the ignored views again.
		main.getSlidingMenu().addIgnoredView(mViewPager);

		// With no records held yet the first page is fetched; otherwise the view is being
		// recreated, so the held topics and records are shown again without a request.
		if (mRecordList == null) {
			getRecordListByNetwork(0, Constants.TALLETIA_TYPE_HOT, mPage, 0, mCity);
		} else {
			updateTopicPager();
			updateList(mRecordList);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_record_list_hot, container, false);
	}

	public void setCurrentCity(String city) {
		mCity = city;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MainActivity main = (MainActivity) getActivity();
		if (main != null) {
			main.getSlidingMenu().clearIgnoredViews();
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		mHandler.removeMessages(0);
	}

	/* ======================================================================================== */
	/* ViewPager Method */
	/* ======================================================================================== */

	@Override
	public void onPageScrollStateChanged(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mTopicIndex = position;
		// The radio buttons' ids equal their page indexes (set in updateTopicPager), so checking
		// the position highlights the matching dot.
		mPagerRadio.check(position);

		if (mTopicList != null && mTopicList.size() > 1 && !mPause) {
			mHandler.removeMessages(0);
			// Restarts the five-second countdown on every page change, so a manual swipe also
			// delays the next automatic advance.
			mHandler.sendEmptyMessageDelayed(0, 5000);
		}
	}

	/* ======================================================================================== */
	/* BaseFragment Method */
	/* ======================================================================================== */

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeMessages(0);
		mPause = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		mPause = false;

		if (mTopicList != null && mTopicList.size() > 1) {
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, 5000);
		}
	}

	@Override
	public void onClick(View v) {
		// The size check stops a stale index from reading past a topic list that was replaced by a
		// shorter one.
		if (mTopicList != null && mTopicIndex < mTopicList.size()) {
			TopicModel topic = mTopicList.get(mTopicIndex);
			Intent intent = new Intent(v.getContext(), TopicActivity.class);
			intent.putExtra("url", topic.url);
			intent.putExtra("title", topic.title);
			startActivity(intent);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		mPage = 1;
		getRecordListByNetwork(0, Constants.TALLETIA_TYPE_HOT, mPage, 0, mCity);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		mPage++;
		getRecordListByNetwork(0, Constants.TALLETIA_TYPE_HOT, mPage, 0, mCity);
	}

	@Override
	protected int getEmptyMessage() {
		return R.string.message_hot_list_empty;
	}

	@Override
	public void postResult(int requestType, int errorCode, Object resultData) {
		if (errorCode == 0) {
			// A successful refresh carries topics and tracks together; the topics feed the
			// carousel and only the tracks go to the base class's list handling.
			if (requestType == NETWORK_REQUEST_CODE_UPDATE) {
				if (resultData instanceof TrackListModel) {
					TrackListModel list = (TrackListModel) resultData;
					mTopicList = list.topics;
					updateTopicPager();
					super.postResult(requestType, errorCode, list.tracks);

				} else {
					// Any other result type for a refresh clears the carousel, so no banner from
					// an earlier result stays shown.
					mTopicList = null;
					updateTopicPager();
					super.postResult(requestType, errorCode, resultData);
				}
			} else {
				// Results for other request types leave the carousel as it is.
				super.postResult(requestType, errorCode, resultData);
			}
		} else {
			super.postResult(requestType, errorCode, resultData);
		}
	}

	private void updateTopicPager() {
		if (mTopicList != null && mTopicList.size() > 0) {
			int size = mTopicList.size();

			ListView listView = getPullToRefreshListView().getRefreshableView();
			// Removing before adding keeps the header from being added twice when the topics are
			// refreshed again.
			listView.removeHeaderView(mHeaderView);
			listView.addHeaderView(mHeaderView);

			mPagerAdapter.notifyDataSetChanged();
			// Returns to the first banner without animation and resets mTopicIndex to match.
			mViewPager.setCurrentItem(0, false);
			mTopicIndex = 0;

			mHandler.removeMessages(0);
			if (size > 1 && !mPause) {
				mHandler.sendEmptyMessageDelayed(0, 5000);
			}

			mPagerRadio.removeAllViews();
			if (getActivity() != null) {
				for (int i = 0; i < size; i++) {
					// One radio button per topic, with its id set to its index; for three topics
					// the ids are 0, 1 and 2.
					View btn = getActivity().getLayoutInflater().inflate(R.layout.item_viewpager_radio, null);
					btn.setId(i);
					mPagerRadio.addView(btn);
				}
				mPagerRadio.check(0);
			}
		} else {
			getPullToRefreshListView().getRefreshableView().removeHeaderView(mHeaderView);
			mHandler.removeMessages(0);
		}
	}

	@Override
	public void OnCityChange(String newCity) {
		mCity = newCity;
		mPage = 1;
		// mPage is reset so the new city starts from the first page; a request is only made while
		// the fragment is attached to an activity.
		if (this.isAdded()) {
			getRecordListByNetwork(0, Constants.TALLETIA_TYPE_HOT, mPage, 0, mCity);
		} else {
			updateList(null);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (mPagerAdapter != null && mPagerAdapter.getCount() > 1) {
			// Wraps past the last page; with three topics and index 2, (2 + 1) % 3 gives 0.
			// Returning false leaves rescheduling to onPageSelected.
			mViewPager.setCurrentItem((mTopicIndex + 1) % mPagerAdapter.getCount());
		}
		return false;
	}

	/**
	 * Builds one image page per topic from mTopicList, read afresh on every call.
	 */
	private class TopicAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mTopicList == null ? 0 : mTopicList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key returned by instantiateItem is the view itself.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TopicModel topic = mTopicList.get(position);
			// Each page shows the topic's cover with a default drawable, and every page shares the
			// fragment's click handler.
			UrlImageView v = new UrlImageView(getActivity());
			v.setOnClickListener(HotFragment.this);
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			v.setImagePath(topic.cover, R.drawable.img_trip_default_2x, MAX_IMAGE_SIZE);
			container.addView(v);
			return v;
		}

	}

}
