/*
 * Shows one cycling record: its route on a static map, its header data, its photos and its paged
 * comments, and lets the user like, favorite, comment on and share it. The record is loaded in one
 * of three ways. Preview mode takes the points from the intent. A type 4 record is read from the
 * local content provider. Any other record is fetched through a network request whose result
 * arrives in postResult and is drawn again by updateUI. A trip record's points are expanded into
 * walking routes, fetched one segment at a time through a chained series of route searches. Shares
 * to WeChat, Weibo and Qzone report success to the server through reportShareTrack.
 */
package com.talletia.Talletia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.api.services.route.WalkStep;
import com.talletia.db.Constants;
import com.talletia.model.CommentModel;
import com.talletia.model.LikeModel;
import com.talletia.model.PhotoModel;
import com.talletia.model.RecordModel;
import com.talletia.model.TrackModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.DeleteCommentRequest;
import com.talletia.network.json.FavoriteTrackRequest;
import com.talletia.network.json.GetCommentsRequest;
import com.talletia.network.json.GetTrackDetailRequest;
import com.talletia.network.json.LikeTrackRequest;
import com.talletia.network.json.ReportRequest;
import com.talletia.tools.AppConstants;
import com.talletia.tools.EmojiTools;
import com.talletia.tools.ImageTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.PhotoView;
import com.talletia.view.RoundPhotoView;
import com.talletia.view.UrlImageView;
import com.talletia.view.pullToRefresh.PullToRefreshBase;
import com.talletia.view.pullToRefresh.PullToRefreshListView;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the listener for clicks, map load, network results, pull-to-refresh,
 * route search, list item taps, the Weibo and Tencent share callbacks and the more-data checkbox,
 * so every callback reads and writes the same fields.
 */
public class CyclingRecordDetailActivity extends MapActivity implements
		View.OnClickListener, AMap.OnMapLoadedListener, NetworkClient,
		PullToRefreshBase.OnRefreshListener<ListView>, RouteSearch.OnRouteSearchListener,
		AdapterView.OnItemClickListener, IWeiboHandler.Response, IUiListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Intent action for preview mode: the points come from the intent, nothing is fetched, the
	 * toolbar is hidden and finish returns no result.
	 */
	public static final String ACTION_PREVIEW = "talletia.record.detail.action.preview";

	/**
	 * Request codes passed to each network request and matched again in postResult to pick the
	 * branch that handles the reply.
	 */
	private final static int NETWORK_REQUEST_CODE_UPDATE = 0;
	private final static int NETWORK_REQUEST_CODE_LIKE_TRACK = 1;
	private final static int NETWORK_REQUEST_CODE_FAVORITE_TRACK = 2;
	private final static int NETWORK_REQUEST_CODE_GET_MORE_COMMENTS = 3;
	private final static int NETWORK_REQUEST_CODE_DELETE_COMMENT = 4;

	/**
	 * Activity request codes; only the comment result is handled in onActivityResult, and the
	 * login code is only used when starting the guide.
	 */
	private static final int REQUEST_CODE_COMMENT = 255;
	private static final int REQUEST_CODE_LOGIN = 256;

	/**
	 * Set once in initData from the intent action and read by most other methods to switch off
	 * network and social features.
	 */
	private boolean mIsPreviewAction = false;
	/**
	 * Set true in onMapLoaded; until then updateUI draws the track but leaves the camera alone,
	 * because onMapLoaded positions it itself.
	 */
	private boolean mIsMapLoaded = false;

	private RecordModel mRecordModel;
	/**
	 * Recorded track points with every point whose latitude or longitude is zero dropped; null or
	 * empty means there is no track to draw.
	 */
	private ArrayList<LatLng> mPoints;

	private View mMapParentView;
	private BaseAdapter mDetailAdapter;
	private PullToRefreshListView mPullToRefreshListView;
	private View mHeaderView, mAddCommentFooter;
	private TextView mVisitCountView, mLikeView, mCommentView, mTitleView,
			mUsernameView, mCalorieView, mMaxSpeedView, mAverageSpeedView,
			mStartTimeView, mEndTimeView, mDistanceView, mDurationView;
	private ImageView mFavoriteView, mFlagPrivacyView, mFlagWatchView,
			mFlagBikeView, mFlagTrackView;
	private RouteSearch mRouteSearch = null;
	/**
	 * Concatenated walking route polylines for a trip record, filled in segment order by
	 * onWalkRouteSearched.
	 */
	private ArrayList<LatLng> mRoutePoints;
	private UrlImageView mUserPhotoView;
	private LinearLayout mLikedParent, mLikedLayout;
	private View mLikeMoreView, mMoreLayout;
	private TextView mLikeMoreCountView;
	private CheckBox mMoreCheckBox;
	/**
	 * List position in the calling screen, or -1 when not given; finish only returns updated
	 * counts when it is not -1.
	 */
	private int mPosition;
	private IWeiboShareAPI mWeiboShareAPI;
	private Tencent mTencent;
	private IWXAPI mWxApi;
	/**
	 * Maps each WeChat share transaction string to its scene, so the response broadcast can report
	 * which target was used.
	 */
	private final HashMap<String, Integer> mWechatShareData = new HashMap<String, Integer>();

	/**
	 * Receives the WeChat share response broadcast; it is registered in onCreate and unregistered
	 * in onDestroy.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only errCode 0 with a known transaction reports a share; scene 1 is reported as
			// Moments and any other scene as Wechat.
			if (intent != null
					&& "Talletia.Action.Share.To.Wechat.Resp".equals(intent
							.getAction())) {
				String transaction = intent.getStringExtra("transaction");
				int code = intent.getIntExtra("errCode", -1);
				if (transaction != null) {
					if (code == 0) {
						if (mWechatShareData.containsKey(transaction)) {
							int scene = mWechatShareData.get(transaction);
							reportShareTrack(scene == 1 ? "Moments" : "Wechat");
						}
					}
					// The entry is removed whatever the result code, so each transaction is
					// reported at most once.
					mWechatShareData.remove(transaction);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cycling_record_detail);
		// initData must run first because initView reads mRecordModel.type and mIsPreviewAction,
		// and updateUI needs the views that initView finds.
		initData();
		initView(savedInstanceState);
		updateUI();

		mWxApi = WXAPIFactory.createWXAPI(this, AppConstants.TALLETIA_WECHAT_APP_ID);
		// The Tencent instance is used by shareToQzone and must get activity results, which
		// onActivityResult forwards to it.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
				getApplicationContext());

		IntentFilter filter = new IntentFilter(
				"Talletia.Action.Share.To.Wechat.Resp");
		registerReceiver(mReceiver, filter);

		// mWeiboShareAPI is only created in shareToWeibo, so this and onNewIntent handle a Weibo
		// response only after a share was started in this instance.
		if (savedInstanceState != null && mWeiboShareAPI != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (mWeiboShareAPI != null) {
			mWeiboShareAPI.handleWeiboResponse(intent, this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
	}

	private void initData() {
		Intent intent = getIntent();
		// Preview is decided by the intent action alone; the other extras are read below according
		// to it.
		mIsPreviewAction = ACTION_PREVIEW.equals(intent.getAction());
		// A bare trackId gives a placeholder model with type 0 and an empty user, so the record
		// always takes the network path below and the UI fills in once postResult runs.
		if (intent.hasExtra("trackId")) {
			mRecordModel = new RecordModel();
			// The extra must be a string of digits; Long.valueOf throws NumberFormatException on
			// anything else, including null.
			mRecordModel.id = Long.valueOf(intent.getStringExtra("trackId"));
			mRecordModel.type = 0;
			mRecordModel.user = new UserInfoModel();
		} else {
			// Without trackId the caller must pass a full RecordModel as "data", because the lines
			// below dereference it.
			mRecordModel = intent.getParcelableExtra("data");
		}
		if (mIsPreviewAction) {
			mPoints = intent.getParcelableArrayListExtra("points");
		} else {
			// Preview mode never reads position, so mPosition stays 0 there; finish checks
			// mIsPreviewAction before using it.
			mPosition = intent.getIntExtra("position", -1);
			// Type 4 records are read from the local provider instead of the server: first the
			// photos, then the stored track JSON.
			if (mRecordModel.type == 4) {
				String trackId = String.valueOf(mRecordModel.id);
				Cursor cursor = getContentResolver().query(Constants.Photo.URI, null,
						"track_id=?", new String[] { trackId }, null);
				if (cursor != null) {
					mRecordModel.photoList = new ArrayList<PhotoModel>();
					while (cursor.moveToNext()) {
						PhotoModel photoModel = new PhotoModel(cursor);
						// Photos with status 4 are left out of the list the adapter shows.
						if(photoModel.status != 4) {
							mRecordModel.photoList.add(photoModel);
						}
					}
					cursor.close();
				}
				// Only the first matching row is read; its single column is a JSON array of
				// objects holding "lon" and "lat" doubles.
				cursor = getContentResolver().query(Constants.Track.URI,
						new String[] { "track" }, "id=?",
						new String[] { String.valueOf(mRecordModel.id) }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						mPoints = new ArrayList<LatLng>();
						String trackJson = cursor.getString(0);
						try {
							JSONArray trackJsonArray = new JSONArray(trackJson);
							if (trackJsonArray != null
									&& trackJsonArray.length() > 0) {
								JSONObject trackObj = null;
								double trackLon = 0, trackLat = 0;
								for (int i = 0; i < trackJsonArray.length(); i++) {
									trackObj = trackJsonArray.getJSONObject(i);
									trackLon = trackObj.getDouble("lon");
									trackLat = trackObj.getDouble("lat");
									// Points with a zero coordinate are skipped, matching the same
									// filter in postResult.
									if (trackLat == 0 || trackLon == 0) {
										continue;
									}
									mPoints.add(new LatLng(trackLat, trackLon));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					cursor.close();
				}
			} else {
				// Records other than type 4 (including the trackId path) are fetched; the result
				// replaces mRecordModel in postResult.
				getTrackDetailByNetwork();
			}
		}
	}

	@Override
	public void finish() {
		/*
		 * When opened from a list position, return the updated counts to the
		 * caller.
		 */
		if (!mIsPreviewAction && mPosition != -1) {
			Intent intent = new Intent();
			// Only the id and the three counters are sent back, so the caller can update just that
			// row without a full model.
			RecordModel data = new RecordModel();
			data.id = mRecordModel.id;
			data.visitCount = mRecordModel.visitCount;
			data.commentCount = mRecordModel.commentCount;
			data.likeCount = mRecordModel.likeCount;
			intent.putExtra("position", mPosition);
			intent.putExtra("data", data);
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}

	private void initView(Bundle savedInstanceState) {
		ImageView rightBtn = (ImageView) findViewById(R.id.content_title_right_btn);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.activity_cycling_record_detail_photo_pull_to_refresh_list);
		// Preview and local type 4 records get no like, comment, favorite or share toolbar and no
		// paging of comments.
		if (mIsPreviewAction || mRecordModel.type == 4) {
			findViewById(R.id.activity_cycling_record_detail_toolbar)
					.setVisibility(View.GONE);
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		} else {
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setOnClickListener(this);
			rightBtn.setImageResource(R.drawable.btn_share);
			// Pulling from the end of the list loads older comments through onRefresh.
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		}
		mPullToRefreshListView.setOnRefreshListener(this);
		ListView photoListView = mPullToRefreshListView.getRefreshableView();
		// Inflating with the list as parent but without attaching gives the header list layout
		// params; the list adds it below.
		mHeaderView = getLayoutInflater().inflate(
				R.layout.layout_cycling_record_detail_header, photoListView,
				false);
		mAddCommentFooter = getLayoutInflater().inflate(
				R.layout.layout_record_detail_add_comment_footer, null);
		mHeaderView.findViewById(R.id.layout_cycling_record_detail_map_clicker)
				.setOnClickListener(this);
		mMapView = (MapView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_map);
		// MapView needs its own onCreate call with the saved state before getMap is used.
		mMapView.onCreate(savedInstanceState);
		mMapParentView = mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_map_parent);
		mAMap = mMapView.getMap();
		// All map gestures are off so the list can scroll over the header; taps go to the map
		// clicker view, which opens the full map.
		mAMap.getUiSettings().setZoomControlsEnabled(false);
		mAMap.getUiSettings().setScrollGesturesEnabled(false);
		mAMap.getUiSettings().setZoomGesturesEnabled(false);
		mAMap.setOnMapLoadedListener(this);

		// The header is added before setAdapter, which older ListView versions require.
		photoListView.addHeaderView(mHeaderView);
		mDetailAdapter = new PhotoAdapter();
		photoListView.setAdapter(mDetailAdapter);
		photoListView.setOnItemClickListener(this);
		// The add-comment footer stays until a comment exists; updateLikeList, onActivityResult
		// and the comment branches of postResult remove it, and deleting the last comment adds it
		// back.
		photoListView.addFooterView(mAddCommentFooter);

		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		mVisitCountView = (TextView) findViewById(R.id.activity_cycling_record_detail_visit_count);
		mCommentView = (TextView) findViewById(R.id.activity_cycling_record_detail_option_comment);
		mCommentView.setOnClickListener(this);
		mLikeView = (TextView) findViewById(R.id.activity_cycling_record_detail_option_like);
		mLikeView.setOnClickListener(this);
		mFavoriteView = (ImageView) findViewById(R.id.activity_cycling_record_detail_option_favorite);
		mFavoriteView.setOnClickListener(this);
		mUserPhotoView = (UrlImageView) findViewById(R.id.layout_cycling_record_detail_header_user_avatar);
		mUserPhotoView.setOnClickListener(this);
		mUsernameView = (TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_username);
		mTitleView = (TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_title);
		mLikedParent = (LinearLayout) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_liked_parent);
		mLikedLayout = (LinearLayout) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_liked_layout);
		mLikeMoreView = mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_liked_more);
		mLikeMoreCountView = (TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_liked_count);
		// Each like avatar in the header gets this activity as click listener; updateLikeList
		// later gives the shown ones the like icon id so onClick can tell them apart.
		int count = mLikedLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			mLikedLayout.getChildAt(i).setOnClickListener(this);
		}
		mMoreCheckBox = (CheckBox) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_more_switch);
		mMoreCheckBox.setOnCheckedChangeListener(this);
		mMoreLayout = mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_more_data_layout);
		mCalorieView = (TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_more_data_calorie);
		mMaxSpeedView = (TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_more_data_max_speed);
		mAverageSpeedView = (TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_more_data_ave_speed);
		mStartTimeView = (TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_more_data_start_time);
		mEndTimeView = (TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_more_data_end_time);
		mDistanceView = (TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_more_data_distance);
		mDurationView = (TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_more_data_duration);
		mFlagPrivacyView = (ImageView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_flag_privacy);
		mFlagWatchView = (ImageView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_flag_watch);
		mFlagBikeView = (ImageView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_flag_bicycle);
		mFlagTrackView = (ImageView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_flag_track);
	}

	@SuppressWarnings("deprecation")
	private void updateUI() {
		TextView titleView = (TextView) findViewById(R.id.content_title);
		if (mIsPreviewAction) {
			titleView.setText(R.string.activity_record_detail_preview_title);
		} else {
			titleView.setText(R.string.activity_record_detail_title);
		}
		// hasTracks comes from the points loaded here, which can differ from
		// mRecordModel.hasTracks sent by the server.
		boolean hasTracks = mPoints != null && mPoints.size() > 0 ? true
				: false;
		/*
		 * Draw the recorded track directly unless the record belongs to a trip.
		 */
		if (hasTracks && mRecordModel.tripId == -1) {
			// This direct drawing is skipped for trip records (tripId not -1); they are drawn from
			// walking routes in calcWalkingRoute instead.
			mMapParentView.setVisibility(View.VISIBLE);
			// Clearing first keeps repeated calls to updateUI, such as after a network reload,
			// from stacking polylines and markers.
			mAMap.clear();
			PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.addAll(mPoints);
			polylineOptions.width(9);
			polylineOptions.color(Color.BLUE);
			mAMap.addPolyline(polylineOptions);
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.ico_cycling_record_start_location));
			markerOption.position(mPoints.get(0));
			mAMap.addMarker(markerOption);
			markerOption = new MarkerOptions();
			markerOption.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.ico_cycling_record_end_location));
			markerOption.position(mPoints.get(mPoints.size() - 1));
			mAMap.addMarker(markerOption);
			// Before the map has loaded the camera is not moved here; onMapLoaded does that once
			// with the same points.
			if (mIsMapLoaded) {
				CameraUpdate update = calcRecordBounds(mPoints, 16.0f);
				if (update != null) {
					mAMap.moveCamera(update);
				}
			}
		} else if (!mRecordModel.hasTracks) {
			// The map is only hidden when the server also says there is no track; a trip record
			// with a track keeps the map visible for the route drawn later.
			mMapParentView.setVisibility(View.GONE);
		}
		TextView cityView = (TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_city);
		if (mRecordModel.city == null || mRecordModel.city.length() == 0) {
			cityView.setVisibility(View.GONE);
		} else {
			cityView.setVisibility(View.VISIBLE);
			cityView.setText(mRecordModel.city);
		}
		/*
		 * Records from the watch have no route, but still show their distance.
		 */
		TextView distanceView = ((TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_distance));
		// Example: a record with no points and from 2 still shows its distance, while one with no
		// points and any other from value hides it.
		if (!hasTracks && mRecordModel.from != 2) {
			distanceView.setVisibility(View.GONE);
		} else {
			distanceView.setVisibility(View.VISIBLE);
			distanceView.setText(getString(R.string.distance_value,
					mRecordModel.distance / 1000.0f));
		}
		TextView datetimeView = (TextView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_datetime);
		datetimeView.setText(Tools.formatTimeFriendly(this,
				mRecordModel.createTime));

		if (mRecordModel.privacy == 1) {
			mFlagPrivacyView.setVisibility(View.VISIBLE);
		} else {
			mFlagPrivacyView.setVisibility(View.GONE);
		}

		if (hasTracks) {
			mFlagTrackView.setVisibility(View.VISIBLE);
		} else {
			mFlagTrackView.setVisibility(View.GONE);
		}

		if (mRecordModel.from == 4) {
			mFlagBikeView.setVisibility(View.VISIBLE);
		} else {
			mFlagBikeView.setVisibility(View.GONE);
		}

		if (mRecordModel.from == 2) {
			mFlagWatchView.setVisibility(View.VISIBLE);
		} else {
			mFlagWatchView.setVisibility(View.GONE);
		}
		mDetailAdapter.notifyDataSetChanged();
		// Counters above 999 are capped in the text, so 1500 visits shows "999+".
		if (mRecordModel.visitCount > 999) {
			mVisitCountView.setText("999+");
		} else {
			mVisitCountView.setText(String.valueOf(mRecordModel.visitCount));
		}

		updateLikeCountAndState();
		updateCommentCount();

		// A failing or missing avatar URL falls back to the default avatar for the user's gender.
		mUserPhotoView.setImagePath(mRecordModel.user.avatar_url,
				Tools.getDefaultUserAvatar(mRecordModel.user.gender), 40000);
		mUsernameView.setText(mRecordModel.user.name);
		ImageView userGenderView = (ImageView) mHeaderView
				.findViewById(R.id.layout_cycling_record_detail_header_gender);
		if (mRecordModel.user.gender == 2) {
			userGenderView.setImageResource(R.drawable.ico_gender_female);
		} else {
			userGenderView.setImageResource(R.drawable.ico_gender_male);
		}
		mTitleView.setText(mRecordModel.title);
		mFavoriteView
				.setImageResource(mRecordModel.favoriteState == 1 ? R.drawable.ico_favorite_checked
						: R.drawable.ico_favorite_normal);
		updateLikeList();
		/*
		 * Detailed data is only shown when the record has an end time.
		 */
		if (mRecordModel.endTime == 0) {
			mMoreCheckBox.setVisibility(View.GONE);
			mMoreLayout.setVisibility(View.GONE);
		} else {
			mMoreCheckBox.setVisibility(View.VISIBLE);
			mMoreLayout.setVisibility(View.VISIBLE);
			// A zero duration would divide by zero, so that case shows 0.0 average speed and the
			// stored maximum as is.
			if (mRecordModel.duration != 0) {
				// Example: distance 12000 and duration 3600 give 3.6 * 12000 / 3600 = 12.0.
				float aveSpeed = 3.6f * mRecordModel.distance / mRecordModel.duration;
				mAverageSpeedView.setText(String.format("%.1f", aveSpeed));
				// When the computed average is above the stored maximum, the maximum shown is the
				// average times 1.2, so the maximum text is never below the average; an average of
				// 20.0 with a maximum of 18.0 shows 24.0.
				if (aveSpeed > mRecordModel.maxSpeed) {
					mMaxSpeedView
							.setText(String.format("%.1f", aveSpeed * 1.2f));
				} else {
					mMaxSpeedView.setText(String.format("%.1f",
							mRecordModel.maxSpeed));
				}
			} else {
				mAverageSpeedView.setText("0.0");
				mMaxSpeedView.setText(String.format("%.1f",
						mRecordModel.maxSpeed));
			}
			mCalorieView.setText(String.valueOf(mRecordModel.calorie));
			SimpleDateFormat sdf = null;
			Calendar now = Calendar.getInstance();
			Calendar startTime = Calendar.getInstance();
			startTime.setTimeInMillis(mRecordModel.startTime);
			// The year is left out for records started in the current year; both start and end use
			// the same pattern.
			if (now.get(Calendar.YEAR) == startTime.get(Calendar.YEAR)) {
				sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
			} else {
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
						Locale.getDefault());
			}
			mStartTimeView.setText(sdf.format(new Date(mRecordModel.startTime)));
			mEndTimeView.setText(sdf.format(new Date(mRecordModel.endTime)));
			// Seconds split into hours, minutes and seconds; 3725 gives hour 1, minute 2, second 5
			// and shows "01:02:05".
			int second = mRecordModel.duration % 60;
			int minute = mRecordModel.duration / 60 % 60;
			int hour = mRecordModel.duration / 3600;
			mDurationView
					.setText(String.format("%02d:%02d:%02d", hour, minute, second));
			mDistanceView.setText(String.format("%.1f",
					mRecordModel.distance / 1000.0f));
		}
	}

	private void updateLikeList() {
		if (mRecordModel.likeList != null && mRecordModel.likeList.size() > 0
				&& !mIsPreviewAction) {
			mLikedParent.setVisibility(View.VISIBLE);
			int lCount = mRecordModel.likeList.size();
			RoundPhotoView avatarView = null;
			// The liked layout must hold at least seven RoundPhotoView children; slots past the
			// list size stay INVISIBLE so the row keeps its width.
			for (int i = 0; i < 7; i++) {
				avatarView = (RoundPhotoView) mLikedLayout.getChildAt(i);
				if (i < lCount) {
					avatarView.setVisibility(View.VISIBLE);
					UserInfoModel data = mRecordModel.likeList.get(i);
					avatarView.setImagePath(data.avatar_url,
							Tools.getDefaultUserAvatar(data.gender), 40000);
					// Changing the id sends clicks on shown avatars to the like icon case in
					// onClick, which maps the view back to its list index.
					avatarView
							.setId(R.id.layout_cycling_record_detail_like_icon);
				} else {
					avatarView.setVisibility(View.INVISIBLE);
				}
			}
			// With more than seven likes the seventh slot gives its place to the more view.
			// Example: a likeCount of 10 with ten users shows six avatars and the more view with
			// "10".
			if (mRecordModel.likeCount > 7) {
				mLikedLayout.getChildAt(6).setVisibility(View.GONE);
				mLikeMoreView.setVisibility(View.VISIBLE);
				mLikeMoreCountView
						.setText(String.valueOf(mRecordModel.likeCount));
			} else {
				mLikeMoreView.setVisibility(View.GONE);
			}
		} else {
			mLikedParent.setVisibility(View.GONE);
		}
		// Loaded comments replace the add-comment prompt; the footer count check stops a second
		// removal.
		if (mRecordModel.commentList != null
				&& mRecordModel.commentList.size() > 0) {
			ListView listView = mPullToRefreshListView.getRefreshableView();
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(mAddCommentFooter);
			}
		}
	}

	private void getTrackDetailByNetwork() {
		boolean connectNet = Tools.getConnectNetState(this);
		if (connectNet) {
			showProgressDialog(R.string.getting_record_detail);
			GetTrackDetailRequest request = new GetTrackDetailRequest(this,
					NETWORK_REQUEST_CODE_UPDATE);
			// The saved token is sent with each request; the reply comes back to postResult with
			// NETWORK_REQUEST_CODE_UPDATE.
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(mRecordModel.id);
			request.execute();
			setNetworkRequest(request);
		} else {
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onMapLoaded() {
		// The camera is moved here as well as in updateUI, because points loaded before the map
		// finished loading were drawn without a camera move.
		CameraUpdate update = calcRecordBounds(mPoints, 16.0f);
		if (update != null) {
			mAMap.moveCamera(update);
		}
		mIsMapLoaded = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content_title_back_btn:
			finish();
			break;
		case R.id.activity_cycling_record_detail_option_favorite:
			// A uid of -1 means no user is signed in, so each action that needs an account opens
			// the login guide.
			if (SharedPreferencesTools.getMyUid(this) != -1) {
				MobclickAgent.onEvent(this, "favorite track");
				// The favorite toggle sends 1 when the record is not favorited (state 0) and 0 for
				// any other state.
				favoriteTrackByNetwork((mRecordModel.favoriteState != 0) ? 0
						: 1);
			} else {
				requestLogin();
			}
			break;
		case R.id.activity_cycling_record_detail_option_like:
			if (mRecordModel.privacy == 1) {
				showToast(R.string.record_private);
			} else {
				if (SharedPreferencesTools.getMyUid(this) != -1) {
					MobclickAgent.onEvent(this, "like track");
					// Like sends 2 to remove an existing like (state 1) and 1 otherwise; the
					// server replies with the new count and state.
					likeTrackByNetwork((mRecordModel.likeState == 1) ? 2
							: 1);
				} else {
					requestLogin();
				}
			}
			break;
		case R.id.activity_cycling_record_detail_option_comment:
			if (mRecordModel.privacy == 1) {
				showToast(R.string.record_private);
			} else {
				if (SharedPreferencesTools.getMyUid(this) != -1) {
					Intent intent = new Intent(this, CommentActivity.class);
					intent.putExtra("track_id", mRecordModel.id);
					intent.putExtra("avatar", mRecordModel.user.avatar_url);
					startActivityForResult(intent, REQUEST_CODE_COMMENT);
				} else {
					requestLogin();
				}
			}
			break;
		case R.id.layout_cycling_record_detail_map_clicker:
			// Trip records open the full map with the walking route and others with the recorded
			// track; nothing opens while the chosen list is empty.
			if (mRecordModel.tripId != -1) {
				if (mRoutePoints != null && mRoutePoints.size() > 0) {
					Intent intent = new Intent(this, RecordMapActivity.class);
					intent.putExtra("points", mRoutePoints);
					startActivity(intent);
				}
			} else {
				if (mPoints != null && mPoints.size() > 0) {
					Intent intent = new Intent(this, RecordMapActivity.class);
					intent.putExtra("points", mPoints);
					startActivity(intent);
				}
			}
			break;
		case R.id.layout_cycling_record_detail_header_user_avatar: {
			Intent intent = new Intent(this, UserProfileActivity.class);
			intent.putExtra("userinfo", mRecordModel.user);
			startActivity(intent);
			break;
		}
		case R.id.layout_cycling_record_detail_like_icon: {
			// The index of the tapped avatar in the layout matches its index in likeList because
			// updateLikeList fills slots in list order.
			int index = mLikedLayout.indexOfChild(v);
			UserInfoModel userInfo = mRecordModel.likeList.get(index);
			Intent intent = new Intent(this, UserProfileActivity.class);
			intent.putExtra("userinfo", userInfo);
			startActivity(intent);
			break;
		}
		case R.id.layout_cycling_record_detail_header_liked_more: {
			Intent intent = new Intent(this, TrackLikeActivity.class);
			intent.putExtra("trackId", mRecordModel.id);
			intent.putExtra("count", mRecordModel.likeCount);
			startActivity(intent);
			break;
		}
		case R.id.item_record_detail_comment_user_avatar: {
			// Climbing two parents from the avatar reaches the list row, whose position locates
			// the comment; this depends on the row layout nesting the avatar two levels deep.
			View parentView = (View) v.getParent().getParent();
			ListView listView = mPullToRefreshListView.getRefreshableView();
			// getItemAtPosition on the ListView allows for the header row, so the position maps to
			// the right adapter item.
			CommentModel model = (CommentModel) listView
					.getItemAtPosition(listView
							.getPositionForView(parentView));
			UserInfoModel userInfoModel = new UserInfoModel();
			userInfoModel.avatar_url = model.userAvatar;
			userInfoModel.name = model.username;
			userInfoModel.uid = model.uid;
			userInfoModel.gender = model.gender;
			Intent intent = new Intent(this, UserProfileActivity.class);
			intent.putExtra("userinfo", userInfoModel);
			startActivity(intent);
			break;
		}
		case R.id.item_record_detail_photo: {
			View parentView = (View) v.getParent().getParent();
			ListView listView = mPullToRefreshListView.getRefreshableView();
			PhotoModel model = (PhotoModel) listView
					.getItemAtPosition(listView
							.getPositionForView(parentView));
			if (model != null && model.path != null && model.path != null) {
				Intent intent = new Intent(this, RecordPhotoActivity.class);
				intent.putExtra(RecordPhotoActivity.EXTRA_PHOTO_PATH, model.path);
				startActivity(intent);
			}
			break;
		}
		case R.id.content_title_right_btn: {
			// The share button is only shown outside preview, and private records can not be
			// shared.
			if (!mIsPreviewAction) {
				if (mRecordModel.privacy == 1) {
					showToast(R.string.record_private);
				} else {
					showShareDialog();
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Comments are paged by the id of the last loaded comment; 0 is sent when none are loaded
		// yet.
		int id = 0;
		ArrayList<CommentModel> list = mRecordModel.commentList;
		if (list != null && list.size() > 0) {
			CommentModel last = list.get(list.size() - 1);
			id = last.id;
		}
		getCommentsByNetwork(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Tencent results are forwarded first so Qzone share callbacks reach onComplete, onError
		// or onCancel.
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
		// CommentActivity returns the full comment list and total count, which replace the current
		// ones rather than being merged.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_COMMENT) {
			ArrayList<CommentModel> commentList = data
					.getParcelableArrayListExtra("comments");
			mRecordModel.commentCount = data.getIntExtra("count", 0);
			updateCommentCount();
			mRecordModel.commentList = commentList;
			mDetailAdapter.notifyDataSetChanged();
			ListView listView = mPullToRefreshListView.getRefreshableView();
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(mAddCommentFooter);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object obj = parent.getItemAtPosition(position);
		// Header, footer and photo rows are ignored; only comment rows react.
		if (obj != null && obj instanceof CommentModel) {
			int uid = SharedPreferencesTools.getMyUid(this);
			if (uid != -1) {
				final CommentModel comment = (CommentModel) obj;
				// Tapping one's own comment asks to delete it; tapping anyone else's opens a reply
				// to that user.
				if (comment.uid == uid) {
					showDeleteConfirmDialog(comment);
				} else {
					Intent intent = new Intent(this, CommentActivity.class);
					intent.putExtra("track_id", mRecordModel.id);
					intent.putExtra("reply_uid", comment.uid);
					intent.putExtra("reply_username", comment.username);
					startActivityForResult(intent, REQUEST_CODE_COMMENT);
				}
			} else {
				requestLogin();
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		// The progress dialog is dismissed for every reply, including requests that never showed
		// one.
		dismissProgressDialog();
		if (NETWORK_REQUEST_CODE_UPDATE == requestCode) {
			if (resultCode == 0) {
				// The whole model is replaced by the server's copy, so fields from the intent are
				// lost and the points are rebuilt from its track.
				mRecordModel = (RecordModel) resultData;
				mPoints = new ArrayList<LatLng>();
				if (mRecordModel.track != null && mRecordModel.track.size() > 0) {
					for (TrackModel track : mRecordModel.track) {
						// Points with a zero coordinate are skipped, as in initData.
						if (track.lat == 0 || track.lon == 0) {
							continue;
						}
						mPoints.add(new LatLng(track.lat, track.lon));
					}
				}
				updateUI();
				// A trip record with at least two points starts the chain of walking route
				// searches at segment 0; each result triggers the next one.
				if (mRecordModel.tripId != -1 && mPoints.size() > 1) {
					mRouteSearch = new RouteSearch(this);
					mRouteSearch.setRouteSearchListener(this);
					mRoutePoints = new ArrayList<LatLng>();
					mIndex = 0;
					calcWalkingRoute(mIndex);
				}
			} else {
				showError(resultCode);
				// Result code 16 turns off every action on the record and comment paging, leaving
				// it read only.
				if (resultCode == 16) {
					mLikeView.setEnabled(false);
					mCommentView.setEnabled(false);
					mFavoriteView.setEnabled(false);
					findViewById(R.id.content_title_right_btn).setEnabled(false);
					mUserPhotoView.setEnabled(false);
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
			}
		} else if (NETWORK_REQUEST_CODE_LIKE_TRACK == requestCode) {
			if (resultCode == 0) {
				LikeModel likeModel = (LikeModel) resultData;
				// The server's count and state are used rather than being counted locally.
				mRecordModel.likeCount = likeModel.count;
				mRecordModel.likeState = likeModel.state;
				updateLikeCountAndState();
				if (likeModel.state == 1) {
					Toast.makeText(this, R.string.liked, Toast.LENGTH_SHORT)
							.show();
					// The user is only added to the header avatars when a like list was already
					// loaded; it is put first in the list.
					if (mRecordModel.likeList != null) {
						UserInfoModel userInfo = SharedPreferencesTools
								.loadUserInfo(this);
						mRecordModel.likeList.add(0, userInfo);
						updateLikeList();
					}
				} else {
					Toast.makeText(this, R.string.disliked, Toast.LENGTH_SHORT)
							.show();
					// On unlike, the first entry with the current uid is removed; the break leaves
					// the loop right after removal, before the iterator is used again.
					UserInfoModel userInfo = SharedPreferencesTools
							.loadUserInfo(this);
					if (mRecordModel.likeList != null
							&& mRecordModel.likeList.size() > 0) {
						for (UserInfoModel user : mRecordModel.likeList) {
							if (user.uid == userInfo.uid) {
								mRecordModel.likeList.remove(user);
								updateLikeList();
								break;
							}
						}
					}
				}
			} else {
				showError(resultCode);
			}
		} else if (NETWORK_REQUEST_CODE_FAVORITE_TRACK == requestCode) {
			if (resultCode == 0) {
				// The favorite reply carries the new state, read back through its string form.
				int state = Integer.valueOf(resultData.toString());
				if (state == 1) {
					mFavoriteView.setImageResource(R.drawable.ico_favorite_checked);
					Toast.makeText(this, R.string.do_favorite,
							Toast.LENGTH_SHORT).show();
				} else {
					mFavoriteView.setImageResource(R.drawable.ico_favorite_normal);
					Toast.makeText(this, R.string.cancel_favorite,
							Toast.LENGTH_SHORT).show();
				}
				mRecordModel.favoriteState = state;
			} else {
				showError(resultCode);
			}
		} else if (NETWORK_REQUEST_CODE_GET_MORE_COMMENTS == requestCode) {
			// The pull spinner is stopped before the result is checked so it also ends on errors.
			mPullToRefreshListView.onRefreshComplete();
			if (resultCode == 0) {
				ArrayList<CommentModel> commentList = (ArrayList<CommentModel>) resultData;
				// An empty page changes nothing; new comments are appended after the loaded ones,
				// so the last id stays valid for the next page.
				if (commentList != null && commentList.size() > 0) {
					if (mRecordModel.commentList == null) {
						mRecordModel.commentList = commentList;
					} else {
						for (CommentModel comment : commentList) {
							mRecordModel.commentList.add(comment);
						}
					}
					ListView listView = mPullToRefreshListView
							.getRefreshableView();
					if (listView.getFooterViewsCount() > 0) {
						listView.removeFooterView(mAddCommentFooter);
					}
					mDetailAdapter.notifyDataSetChanged();
				}
			} else {
				showError(resultCode);
			}
		} else if (NETWORK_REQUEST_CODE_DELETE_COMMENT == requestCode) {
			if (resultCode == 0) {
				Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT).show();
				// The delete reply carries the deleted comment's id, which is removed from the
				// loaded list if present.
				int cId = (Integer) resultData;
				int size = mRecordModel.commentList.size();
				for (int i = 0; i < size; i++) {
					CommentModel model = mRecordModel.commentList.get(i);
					if (model.id == cId) {
						mRecordModel.commentList.remove(i);
						mDetailAdapter.notifyDataSetChanged();
						break;
					}
				}
				// The total is decreased once per successful delete; when it reaches zero the
				// add-comment footer returns.
				mRecordModel.commentCount--;
				updateCommentCount();
				if (mRecordModel.commentCount == 0) {
					ListView listView = mPullToRefreshListView.getRefreshableView();
					listView.addFooterView(mAddCommentFooter);
				}
			} else {
				showError(resultCode);
			}
		}
	}

	@Override
	public void onBusRouteSearched(BusRouteResult arg0, int arg1) {
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult arg0, int arg1) {
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int rCode) {
		// Any non-zero code ends the chain: no further segments are queried and the route is never
		// drawn.
		if (rCode == 0) {
			WalkPath path = walkRouteResult.getPaths().get(0);
			for (WalkStep walkStep : path.getSteps()) {
				for (LatLonPoint latLonPoint : walkStep.getPolyline()) {
					mRoutePoints.add(new LatLng(latLonPoint.getLatitude(),
							latLonPoint.getLongitude()));
				}
			}
			// Only the first path of each result is used; its step polylines are appended in order
			// before the next segment is asked for.
			mIndex++;
			calcWalkingRoute(mIndex);
		}
	}

	/**
	 * Index of the segment being searched, from mPoints[mIndex] to mPoints[mIndex + 1]; reset to 0
	 * in postResult before each new chain.
	 */
	int mIndex = 0;

	/**
	 * Segments are searched one at a time, each started from the previous result. Example: four
	 * points give queries for 0-1, 1-2 and 2-3, and the call with index 3 draws the route.
	 */
	private void calcWalkingRoute(int index) {
		int count = mPoints.size();
		// Mode 0 is passed to WalkRouteQuery; the query runs asynchronously and answers in
		// onWalkRouteSearched.
		if (index < count - 1) {
			LatLng startPoint = mPoints.get(index);
			LatLng endPoint = mPoints.get(index + 1);
			LatLonPoint fromPoint = new LatLonPoint(startPoint.latitude,
					startPoint.longitude);
			LatLonPoint toPoint = new LatLonPoint(endPoint.latitude,
					endPoint.longitude);
			RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(
					new RouteSearch.FromAndTo(fromPoint, toPoint), 0);
			mRouteSearch.calculateWalkRouteAsyn(query);
		} else {
			// Drawing assumes mRoutePoints is not empty; the markers take its first and last
			// points rather than the recorded ones.
			mAMap.clear();
			MarkerOptions startMarker = new MarkerOptions();
			startMarker
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ico_cycling_record_start_location));
			startMarker.position(mRoutePoints.get(0));
			mAMap.addMarker(startMarker);
			MarkerOptions endMarker = new MarkerOptions();
			endMarker
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ico_cycling_record_end_location));
			endMarker.position(mRoutePoints.get(mRoutePoints.size() - 1));
			mAMap.addMarker(endMarker);
			PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.addAll(mRoutePoints);
			polylineOptions.width(9);
			polylineOptions.color(Color.BLUE);
			mAMap.addPolyline(polylineOptions);
		}
	}

	private void showShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share_popup_window_title);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_item,
				getResources().getStringArray(R.array.track_detail_share_array));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The positions match the order of the track_detail_share_array resource: Weibo,
				// WeChat chat, WeChat Moments, then Qzone.
				switch (which) {
				case 0:
					shareToWeibo();
					break;
				case 1:
					shareToWechat(false);
					break;
				case 2:
					shareToWechat(true);
					break;
				case 3:
					shareToQzone();
					break;
				default:
					break;
				}
			}
		});
		builder.create().show();
	}

	private void shareToWechat(boolean SceneTimeline) {
		if (!mWxApi.isWXAppInstalled()) {
			Toast.makeText(this, R.string.wechat_app_not_install,
					Toast.LENGTH_SHORT).show();
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = getShareUrl();
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = mRecordModel.title;
			msg.description = getShareDescription();
			msg.thumbData = getShareThumbData();

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The transaction is "webpage" followed by the current time in milliseconds, and is
			// used as the key for the response broadcast.
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			// true selects Moments (timeline) and false a chat session.
			req.scene = SceneTimeline ? SendMessageToWX.Req.WXSceneTimeline
					: SendMessageToWX.Req.WXSceneSession;

			mWxApi.sendReq(req);
			// The scene is stored under the transaction so the broadcast receiver can tell which
			// one succeeded.
			mWechatShareData.put(req.transaction, req.scene);
		}
	}

	private void shareToQzone() {
		Bundle params = new Bundle();
		ArrayList<String> imageUrls = new ArrayList<String>();
		if (mRecordModel.photoList != null && mRecordModel.photoList.size() > 0) {
			for (PhotoModel photo : mRecordModel.photoList) {
				if (photo.path != null && photo.path.length() > 0) {
					if (photo.path.startsWith("http://")) {
						imageUrls.add(photo.path);
					}
				}
			}
		}
		// The result arrives through this activity as IUiListener; onComplete reports the share.
		params.putInt("req_type", 1);
		params.putString("title", mRecordModel.title);
		params.putString("summary", getShareDescription());
		params.putString("targetUrl", getShareUrl());
		params.putStringArrayList("imageUrl", imageUrls);
		mTencent.shareToQzone(this, params, this);
	}

	private void shareToWeibo() {
		// A new share API is created and registered on every share; the field lets onCreate and
		// onNewIntent pass later Weibo responses to onResponse.
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp();
		// Nothing is sent when the Weibo app is not installed, and no message is shown.
		if (mWeiboShareAPI.isWeiboAppInstalled()) {
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			TextObject textObject = new TextObject();
			textObject.text = getShareDescription();
			weiboMessage.textObject = textObject;

			WebpageObject mediaObject = new WebpageObject();
			mediaObject.identify = Utility.generateGUID();
			mediaObject.title = mRecordModel.title;
			mediaObject.description = "";
			mediaObject.actionUrl = getShareUrl();
			weiboMessage.mediaObject = mediaObject;
			mediaObject.thumbData = getShareThumbData();
			SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
			// The current time in milliseconds is used as the transaction id.
			request.transaction = String.valueOf(System.currentTimeMillis());
			request.multiMessage = weiboMessage;
			mWeiboShareAPI.sendRequest(request);
		}
	}

	private String getShareUrl() {
		return "http://www.bikeshare.example/share/index.php?tid=" + mRecordModel.id;
	}

	private String getShareDescription() {
		// A fixed default text is used when there is no model or title; otherwise the title goes
		// into a string resource.
		return (mRecordModel == null || mRecordModel.title == null) ? "风行骑行，发现好玩的路线，分享属于你的骑行时光。车轮辗过的地方就是阳光"
				: getString(R.string.record_share_content_value,
						mRecordModel.title);
	}

	private byte[] getShareThumbData() {
		byte[] thumbData = null;
		String cover_path = mRecordModel.cover;
		// The cover is looked up in the app files directory under the file name taken from its
		// URL; it is only used when that file exists.
		if (cover_path != null && cover_path.length() > 0) {
			String fileName = Tools.getFileNameFromUrl(cover_path);
			File thumb_file = new File(getFilesDir(), fileName);
			if (thumb_file.exists()) {
				Bitmap cBitmap = ImageTools.loadScaleBitmap(
						thumb_file.getAbsolutePath(), 10000);
				thumbData = ImageTools.bmpToByteArray(cBitmap, true);
			}
		}
		// The launcher icon is the fallback, so the share always gets a thumbnail.
		if (thumbData == null) {
			Bitmap cBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher);
			thumbData = ImageTools.bmpToByteArray(cBitmap, true);
		}
		return thumbData;
	}

	private void reportShareTrack(String type) {
		// The report is fire-and-forget: no progress dialog, no callback, and nothing happens
		// while offline.
		boolean connectNet = Tools.getConnectNetState(this);
		if (connectNet) {
			ReportRequest request = new ReportRequest(ReportRequest.REPORT_SHARE_TRACK);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.addData("tid", String.valueOf(mRecordModel.id));
			request.addData("type", type);
			request.execute();
		}
	}

	private void showDeleteConfirmDialog(final CommentModel comment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_delete_comment_confirm);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The id of the comment chosen here is what postResult gets back to remove it from
				// the list.
				deleteCommentByNetwork(comment.id);
			}
		});
		builder.show();
	}

	private void likeTrackByNetwork(int state) {
		boolean connectNet = Tools.getConnectNetState(this);
		if (connectNet) {
			showProgressDialog(R.string.sending_request);
			LikeTrackRequest request = new LikeTrackRequest(this,
					NETWORK_REQUEST_CODE_LIKE_TRACK);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			// The state is the value computed in onClick: 1 to like, 2 to remove a like.
			request.setData(mRecordModel.id, state);
			request.execute();
			setNetworkRequest(request);
		} else {
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The state is 1 to add the favorite and 0 to remove it.
	 */
	private void favoriteTrackByNetwork(int state) {
		boolean connectNet = Tools.getConnectNetState(this);
		if (connectNet) {
			showProgressDialog(R.string.sending_request);
			FavoriteTrackRequest request = new FavoriteTrackRequest(this,
					NETWORK_REQUEST_CODE_FAVORITE_TRACK);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(mRecordModel.id, state);
			request.execute();
			setNetworkRequest(request);
		} else {
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	private String buildTransaction(final String type) {
		// A null type gives the time alone; any other gives the type followed by the time, such as
		// "webpage" plus milliseconds.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private void getCommentsByNetwork(int lastId) {
		boolean connectNet = Tools.getConnectNetState(this);
		if (connectNet) {
			GetCommentsRequest request = new GetCommentsRequest(this,
					NETWORK_REQUEST_CODE_GET_MORE_COMMENTS);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			// The last loaded comment id marks where the next page starts; 0 asks for the first
			// page.
			request.setData(mRecordModel.id, lastId);
			request.execute();
			setNetworkRequest(request);
		} else {
			mPullToRefreshListView.onRefreshComplete();
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The reply is handled in postResult with NETWORK_REQUEST_CODE_DELETE_COMMENT.
	 */
	private void deleteCommentByNetwork(int commentId) {
		boolean connectNet = Tools.getConnectNetState(this);
		if (connectNet) {
			DeleteCommentRequest request = new DeleteCommentRequest(this,
					NETWORK_REQUEST_CODE_DELETE_COMMENT);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.setData(commentId);
			request.execute();
			setNetworkRequest(request);
		} else {
			mPullToRefreshListView.onRefreshComplete();
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressWarnings("deprecation")
	private void updateLikeCountAndState() {
		// The left compound drawable's level is set to likeState, so its drawable selects the icon
		// by state.
		mLikeView.getCompoundDrawables()[0].setLevel(mRecordModel.likeState);
		if (mRecordModel.likeCount > 999) {
			mLikeView.setText("999+");
		} else {
			mLikeView.setText(String.valueOf(mRecordModel.likeCount));
		}
		// Liked records get orange text and any other state gets grey.
		if (mRecordModel.likeState == 1) {
			mLikeView.setTextColor(0xFFFF9700);
		} else {
			mLikeView.setTextColor(0xFF959595);
		}
	}

	private void updateCommentCount() {
		// Like the other counters, values above 999 show as "999+".
		if (mRecordModel.commentCount > 999) {
			mCommentView.setText("999+");
		} else {
			mCommentView.setText(String.valueOf(mRecordModel.commentCount));
		}
	}

	private void requestLogin() {
		Intent intent = new Intent(this, LoginGuideActivity.class);
		// The login result code is not handled in onActivityResult, so after signing in the user
		// has to tap the action again.
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Shows or hides the detailed data block; updateUI only shows the checkbox when the record
		// has an end time.
		mMoreLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onResponse(BaseResponse baseResponse) {
		// Only a Weibo errCode of 0 counts as a share.
		if (baseResponse.errCode == 0) {
			reportShareTrack("Weibo");
		}
	}

	@Override
	public void onComplete(Object arg0) {
		// Every Qzone completion is reported, whatever response object it carries.
		reportShareTrack("Qzone");
	}

	@Override
	public void onError(UiError arg0) {
	}

	@Override
	public void onCancel() {
	}

	private final SocializeListeners.SnsPostListener mSnsPostListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {

		}
	};

	/**
	 * Row views for the shared photo/comment layout; each row shows either its photo part or its
	 * comment part.
	 */
	private static class ViewHolder {
		private final View photoRoot, commentRoot, commentTitle, divider;
		private final TextView description, timestamp, username, cTimestamp,
				content;
		private final UrlImageView avatar;
		private final PhotoView photo;

		private ViewHolder(View view) {
			photoRoot = view.findViewById(R.id.item_record_detail_photo_root);
			photo = (PhotoView) view.findViewById(R.id.item_record_detail_photo);
			description = (TextView) view
					.findViewById(R.id.item_record_detail_photo_description);
			timestamp = (TextView) view
					.findViewById(R.id.item_record_detail_photo_timestamp);
			commentRoot = view.findViewById(R.id.item_record_detail_comment_root);
			commentTitle = view
					.findViewById(R.id.item_record_detail_comment_title);
			avatar = (UrlImageView) view
					.findViewById(R.id.item_record_detail_comment_user_avatar);
			username = (TextView) view
					.findViewById(R.id.item_record_detail_comment_username);
			cTimestamp = (TextView) view
					.findViewById(R.id.item_record_detail_comment_timestamp);
			content = (TextView) view
					.findViewById(R.id.item_record_detail_comment_content);
			divider = view.findViewById(R.id.item_record_detail_comment_divider);
			// The holder is stored as the view tag so recycled rows in getView can reuse it
			// without new lookups.
			view.setTag(this);
		}
	}

	/**
	 * Rows are all photos first, then all comments, so a row's position minus the photo count
	 * gives its comment index.
	 */
	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Comments are only counted outside preview and for types other than 4. Example: 3
			// photos and 2 comments give 5 rows, while a type 4 record gives 3.
			int count = mRecordModel.photoList == null ? 0
					: mRecordModel.photoList.size();
			if (!mIsPreviewAction && mRecordModel.type != 4) {
				count += mRecordModel.commentList == null ? 0
						: mRecordModel.commentList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			final int size = mRecordModel.photoList == null ? 0
					: mRecordModel.photoList.size();
			// Positions at or past the photo count are taken from commentList, which getCount only
			// counts when it is not null.
			return position < size ? mRecordModel.photoList.get(position)
					: mRecordModel.commentList.get(position - size);
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0; rows are located by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object dataItem = getItem(position);
			if (dataItem != null) {
				ViewHolder vh = null;
				// A convert view is only reused when its id shows it is this row layout; any other
				// view is replaced by a new inflate.
				if (convertView != null
						&& convertView.getId() == R.id.item_record_detail_root) {
					vh = (ViewHolder) convertView.getTag();
				} else {
					convertView = getLayoutInflater().inflate(
							R.layout.item_recoed_detail_photo_comment, parent,
							false);
					vh = new ViewHolder(convertView);
					// Listeners are set once when the row is inflated; onClick finds the row's
					// item from the tapped view's parents.
					vh.avatar.setOnClickListener(CyclingRecordDetailActivity.this);
					vh.photo.setOnClickListener(CyclingRecordDetailActivity.this);
				}
				if (dataItem instanceof PhotoModel) {
					PhotoModel photo = (PhotoModel) dataItem;
					vh.photoRoot.setVisibility(View.VISIBLE);
					vh.commentRoot.setVisibility(View.GONE);
					if (photo.path != null && photo.path.length() > 0) {
						vh.photo.setVisibility(View.VISIBLE);
						vh.photo.setImagePath(photo.path,
								R.drawable.img_trip_default_2x, 10000 * 48);
					} else {
						vh.photo.setImageDrawable(null);
						vh.photo.setVisibility(View.GONE);
					}
					if (photo.description != null
							&& photo.description.length() > 0) {
						vh.description.setVisibility(View.VISIBLE);
						vh.description.setText(photo.description);
					} else {
						vh.description.setVisibility(View.GONE);
					}
					vh.timestamp.setText(Tools.formatTimeFriendly(
							CyclingRecordDetailActivity.this, photo.timestamp));
				} else if (dataItem instanceof CommentModel) {
					final int size = mRecordModel.photoList == null ? 0
							: mRecordModel.photoList.size();
					CommentModel cm = (CommentModel) dataItem;
					vh.commentRoot.setVisibility(View.VISIBLE);
					vh.photoRoot.setVisibility(View.GONE);
					vh.photo.setImageDrawable(null);
					vh.avatar.setImagePath(cm.userAvatar,
							Tools.getDefaultUserAvatar(cm.gender), 10000);
					vh.username.setText(cm.username);
					vh.cTimestamp.setText(Tools.formatTimeFriendly(
							CyclingRecordDetailActivity.this, cm.timestamp));
					// The comments title only shows on the first comment row. Example: with 3
					// photos it appears at position 3.
					if (position == size) {
						vh.commentTitle.setVisibility(View.VISIBLE);
					} else {
						vh.commentTitle.setVisibility(View.GONE);
					}
					if (cm.replyUsername != null
							&& cm.replyUsername.length() > 0) {
						// Replies start with a grey "reply name:" prefix; the comment is then
						// turned into spans and run through emoji parsing, falling back to the
						// plain spans when parsing returns null.
						String text = "<font color=\"#9b9b9b\">%s %s:</font> %s";
						// User text is escaped so it is not parsed as markup
						String commentText = String
								.format(text,
										getString(R.string.reply),
										TextUtils.htmlEncode(cm.replyUsername),
										cm.content == null ? null
												: TextUtils.htmlEncode(cm.content));
						Spanned spannedText = Html.fromHtml(commentText);
						// EmojiTools may return null, in which case the spanned text without emoji
						// is shown.
						CharSequence parsedText = EmojiTools.getInstance(
								CyclingRecordDetailActivity.this).parse(
								CyclingRecordDetailActivity.this, spannedText);
						vh.content.setText(parsedText == null ? spannedText
								: parsedText);
					} else {
						CharSequence parsedText = EmojiTools.getInstance(
								CyclingRecordDetailActivity.this).parse(
								CyclingRecordDetailActivity.this, cm.content);
						vh.content
								.setText(parsedText == null ? cm.content : parsedText);
					}
					// The last row in the list hides its divider.
					if (position == getCount() - 1) {
						vh.divider.setVisibility(View.GONE);
					} else {
						vh.divider.setVisibility(View.VISIBLE);
					}
				}
			}
			return convertView;
		}
	}
}
