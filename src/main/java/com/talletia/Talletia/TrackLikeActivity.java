/*
 * Lists, in a five-column grid, the users who liked one track; the track id and like count arrive
 * as the "trackId" and "count" extras. The first page is fetched on create, and pulling up at the
 * end of the grid fetches the next one. postResult either replaces mLikeList with the first page
 * or appends a later page, then tells LikeAdapter to redraw. mPage counts successful loads and
 * supplies the next page number. LikeAdapter reads mLikeList directly, so the list changes only
 * right before notifyDataSetChanged.
 */
package com.talletia.Talletia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetTrackLikeRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;
import com.talletia.view.pullToRefresh.PullToRefreshBase;
import com.talletia.view.pullToRefresh.PullToRefreshGridView;

import java.util.ArrayList;

public class TrackLikeActivity extends BaseActivity implements AdapterView.OnItemClickListener, NetworkClient,
        View.OnClickListener, PullToRefreshBase.OnRefreshListener2<GridView> {
	private static final int NETWORK_REQUEST_CODE_UPDATE    = 0;
	private static final int NETWORK_REQUEST_CODE_LOAD_MORE = 1;

	private PullToRefreshGridView mPullToRefreshGridView;
	/**
	 * Number of pages loaded so far; a load-more asks for mPage + 1.
	 */
	private int                   mPage = 0;
	private GridView              mLikeView;
	private BaseAdapter           mLikeAdapter;
	private ArrayList<UserInfoModel> mLikeList;
	private long mTrackId;
	private int mCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_like);
		
		// Defaults to 0 when the extra is absent, and is sent in the request as it is.
		mTrackId = getIntent().getLongExtra("trackId", 0);
		mCount = getIntent().getIntExtra("count", 0);
		
		initView();
		getTrackLikeListByNetwork(NETWORK_REQUEST_CODE_UPDATE);
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		// Stops the pull-to-refresh spinner whatever the outcome, so a failed load does not leave
		// it spinning.
		mPullToRefreshGridView.onRefreshComplete();

		if (resultCode == 0) {
			// Counts every successful page, a refresh included. For example, after the first page
			// mPage is 1, so the next pull-up asks for page 2.
			mPage++;
			if(requestCode == NETWORK_REQUEST_CODE_UPDATE){
				mLikeList = (ArrayList<UserInfoModel>) resultData;
				mLikeAdapter.notifyDataSetChanged();
			}else{
				// A load-more result that arrives before the first page has been stored is
				// dropped, and its page is not counted.
				if(mLikeList == null){
					mPage--;
					return;
				}
				ArrayList<UserInfoModel> likeList = (ArrayList<UserInfoModel>) resultData;
				mLikeList.addAll(likeList);
				mLikeAdapter.notifyDataSetChanged();
			}
		} else {
			showError(resultCode);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mLikeList directly, matching LikeAdapter, which draws the same list in
		// order.
		UserInfoModel likeUser = mLikeList.get(position);
		Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra("userinfo", likeUser);
        startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content_title_back_btn:
			finish();
			break;

		default:
			break;
		}
	}

	private void initView() {
		setTitle(getString(R.string.like_count_value, mCount));

		findViewById(R.id.content_title_back_btn).setOnClickListener(this);

		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.activity_track_like_pull_to_refresh_view);
		// PULL_FROM_END allows only pulling up at the bottom, so onPullDownToRefresh is left
		// empty.
		mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullToRefreshGridView.setOnRefreshListener(this);

		mLikeView = mPullToRefreshGridView.getRefreshableView();
		mLikeView.setNumColumns(5);
		mLikeAdapter = new LikeAdapter();
		mLikeView.setAdapter(mLikeAdapter);
		mLikeView.setOnItemClickListener(this);
		int padding = (int) getResources().getDimension(R.dimen.track_like_grid_padding);
		mLikeView.setPadding(padding, padding, padding, padding);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		getTrackLikeListByNetwork(NETWORK_REQUEST_CODE_LOAD_MORE);
	}

	private void getTrackLikeListByNetwork(int requestCode) {
		if(Tools.getConnectNetState(this)){
			GetTrackLikeRequest request = new GetTrackLikeRequest(this, requestCode);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			// A refresh always asks for page 1, and a load-more asks for the page after the last
			// one loaded.
			request.setData(mTrackId, requestCode == NETWORK_REQUEST_CODE_UPDATE ? 1 : mPage + 1);
			request.execute();
			setNetworkRequest(request);
		}else{
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
			// No request is sent without a network, so no postResult will stop the spinner; it is
			// stopped here instead.
			mPullToRefreshGridView.onRefreshComplete();
		}
	}

	private class LikeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The null check lets the grid attach in initView before the first page arrives.
			return mLikeList == null ? 0 : mLikeList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return placeholders, and onItemClick reads mLikeList itself
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserInfoModel user = mLikeList.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_track_like, parent, false);
				// ViewHolder stores itself as the view's tag, and the recycled branch reads it
				// back.
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Passes the avatar URL together with a default avatar resource chosen by gender.
			holder.photo.setImagePath(user.avatar_url, Tools.getDefaultUserAvatar(user.gender), 40000);
			holder.username.setText(user.name);
			return convertView;
		}
	}

	private static class ViewHolder {
		private final TextView username;
		private final UrlImageView photo;

		private ViewHolder(View view) {
			username = (TextView) view.findViewById(R.id.item_track_like_username);
			photo = (UrlImageView) view.findViewById(R.id.item_track_like_photo);
			view.setTag(this);
		}
	}
}
