/*
 * Lets the user pick a map location and hands it back to the caller as "lat"/"lon" extras, with
 * 0,0 meaning no location. The map centre is the pick: every finished camera move stores the
 * centre as the target and reverse-geocodes it. Baidu location fixes move the current-position
 * marker. The first fix also centres the map when there is no target, and its reverse geocode
 * supplies the city for keyword searches. A successful search moves the camera, which sets the
 * target through the same camera callback. The title's right button returns the target, while
 * delete returns zeros after a confirmation dialog.
 */
package com.talletia.Talletia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.talletia.tools.Tools;

/**
 * mMapView, mAMap and the progress dialog helpers are not declared here, so they come from
 * MapActivity.
 */
public class LocationEditActivity extends MapActivity implements
		AMap.OnMapLoadedListener, AMap.OnCameraChangeListener,
		TextView.OnEditorActionListener, View.OnClickListener,
		GeocodeSearch.OnGeocodeSearchListener, BDLocationListener {

	private static final String TAG = LocationEditActivity.class
			.getSimpleName();
	/**
	 * 搜索输入框
	 */
	private EditText mSearchEditText;
	/**
	 * 当前位置Marker
	 */
	private Marker mCurrPositionMarker;
	/**
	 * 当前位置坐标
	 */
	private double mCurrLatitude = 0;
	/**
	 * Latest device fix; 0,0 means no fix yet, which onReceiveLocation uses to detect the first
	 * fix and the refresh button uses to refuse.
	 */
	private double mCurrLongitude = 0;

	/**
	 * 目标位置坐标
	 */
	private double mTargetLatitude = 0;
	/**
	 * Position returned to the caller; seeded from the intent and then overwritten with the map
	 * centre after every camera move.
	 */
	private double mTargetLongitude = 0;
	/**
	 * 当前地图缩放级别
	 */
	private float mCurrMapZoom = 16;

	/**
	 * City from the last successful reverse geocode, used to narrow keyword searches; null until
	 * one succeeds.
	 */
	private String mCurrCity;

	/**
	 * 地址描述方法
	 */
	private GeocodeSearch mGeocodeSearch;

	private LocationClient mLocClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_edit);
		// Missing extras read as 0, the same as no stored location.
		mTargetLatitude = getIntent().getDoubleExtra("lat", 0);
		mTargetLongitude = getIntent().getDoubleExtra("lon", 0);
		initView(savedInstanceState);

		mGeocodeSearch = new GeocodeSearch(this);
		mGeocodeSearch.setOnGeocodeSearchListener(this);
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 高精度定位
		// gcj02 is the coordinate system AMap uses, so fixes can go on the map and into the
		// geocoder without conversion.
		option.setCoorType("gcj02");
		// Requests a fix every 5000 ms while the client is started.
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间为5000ms
		mLocClient.setLocOption(option);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with start() in onResume, so fixes arrive only while the screen is in the
		// foreground.
		if (mLocClient != null) {
			mLocClient.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mLocClient != null) {
			mLocClient.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocClient != null) {
			mLocClient.unRegisterLocationListener(this);
			mLocClient = null;
		}
	}

	private void initView(Bundle savedInstanceState) {

		((TextView) findViewById(R.id.content_title))
				.setText(R.string.cycling_location_edit_title);
		ImageView rightBtn = (ImageView) findViewById(R.id.content_title_right_btn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.activity_location_edit_map);
		// The MapView must get the saved state before getMap() is used.
		mMapView.onCreate(savedInstanceState);
		// 不需要显示缩放控件
		mAMap = mMapView.getMap();
		mAMap.getUiSettings().setZoomControlsEnabled(false);

		mAMap.setOnMapLoadedListener(this);
		mAMap.setOnCameraChangeListener(this);

		// 添加当前位置Marker
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.perspective(false);
		BitmapDescriptor icon = BitmapDescriptorFactory
				.fromResource(R.drawable.ico_map_current_position);
		markerOption.icon(icon);
		// Created without a position; onReceiveLocation places it at each fix.
		mCurrPositionMarker = mAMap.addMarker(markerOption);
		// Centres the icon on the coordinate rather than hanging it from its bottom edge.
		mCurrPositionMarker.setAnchor(0.5f, 0.5f);

		mSearchEditText = (EditText) findViewById(R.id.activity_location_search_edit);
		// EditText事件监听
		mSearchEditText.setOnEditorActionListener(this);

		findViewById(R.id.activity_location_edit_refresh_position)
				.setOnClickListener(this);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		TextView deleteText = (TextView) findViewById(R.id.activity_location_edit_delete_position);
		deleteText.setOnClickListener(this);
		// With no incoming location there is nothing to delete, so the option is hidden.
		if (mTargetLatitude == 0 && mTargetLongitude == 0) {
			deleteText.setVisibility(View.GONE);
		}

	}

	@Override
	public void onMapLoaded() {
		// Without a valid target the map stays put until the first fix in onReceiveLocation moves
		// it.
		if (mTargetLatitude != 0 && mTargetLongitude != 0) {
			// 移动地图到目标位置
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(
					mTargetLatitude, mTargetLongitude), mCurrMapZoom);
			mAMap.moveCamera(update);
		}
	}

	@Override
	public void onCameraChange(CameraPosition position) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// Runs after drags, searches, refreshes and first-fix moves alike, so the map centre
		// always becomes the target and its city is looked up again.
		mCurrMapZoom = position.zoom;
		mTargetLatitude = position.target.latitude;
		mTargetLongitude = position.target.longitude;
		getAddressByLocation(mTargetLatitude, mTargetLongitude);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_location_edit_refresh_position:
			// Recentring needs at least one non-zero fix; otherwise a toast is shown instead.
			if (mCurrLatitude != 0 && mCurrLongitude != 0) {
				LatLng latlng = new LatLng(mCurrLatitude, mCurrLongitude);
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latlng,
						mCurrMapZoom);
				mAMap.moveCamera(update);
			} else {
				Toast.makeText(this, R.string.location_unavailable,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.activity_location_edit_delete_position:
			showConfirmDeleteDialog();
			break;
		case R.id.content_title_back_btn:
			finish();
			break;
		case R.id.content_title_right_btn:
			// Refuses to return 0,0, because the caller would read that as a deletion.
			if (mTargetLatitude != 0 && mTargetLongitude != 0) {
				Intent intent = new Intent();
				intent.putExtra("lon", mTargetLongitude);
				intent.putExtra("lat", mTargetLatitude);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(this, R.string.location_unavailable,
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		dismissProgressDialog();
		// An rCode of 0 is success; a successful search with no results does nothing and shows no
		// message. Moving the camera triggers onCameraChangeFinish, which stores the found point
		// as the target.
		if (rCode == 0) {
			if (result.getGeocodeAddressList().size() > 0) {
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				LatLng latlng = new LatLng(address.getLatLonPoint()
						.getLatitude(), address.getLatLonPoint().getLongitude());
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latlng,
						mCurrMapZoom);
				mAMap.moveCamera(update);
			}
		} else {
			Toast.makeText(this, R.string.search_failed, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
		if (rCode == 0) {
			// Only the city is kept; a failed lookup leaves the previous city in place.
			mCurrCity = regeocodeResult.getRegeocodeAddress().getCity();
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Fixes at exactly 0,0 are dropped, because zero is the "unset" marker in this class.
		if (location != null
				&& (location.getLatitude() != 0 || location.getLongitude() != 0)) {
			LatLng newLatlng = new LatLng(location.getLatitude(),
					location.getLongitude());
			/**
			 * 首次定位并且目标地址无效， 把地图移动到当前位置
			 */
			if (mCurrLatitude == 0 && mCurrLongitude == 0
					&& mTargetLatitude == 0 && mTargetLongitude == 0) {
				// With no target yet, the first fix centres the map, and the camera callback then
				// makes it the target.
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
						newLatlng, mCurrMapZoom);
				mAMap.moveCamera(update);
			}
			/**
			 * 首次定位，获取当前位置对于的城市
			 */
			if (mCurrLatitude == 0 && mCurrLongitude == 0) {
				// The first fix is reverse-geocoded so that mCurrCity is set before the user
				// searches.
				getAddressByLocation(location.getLatitude(),
						location.getLongitude());
			}
			mCurrPositionMarker.setPosition(newLatlng);
			// Stored last, so the zero checks above still see the previous values and can tell a
			// first fix.
			mCurrLatitude = location.getLatitude();
			mCurrLongitude = location.getLongitude();
		}
	}

	private void getLocationByAddress() {
		boolean connect = Tools.getConnectNetState(this);
		if (connect) {
			String keyword = mSearchEditText.getText().toString();
			if (keyword.length() == 0) {
				Toast.makeText(this, R.string.input_search_address,
						Toast.LENGTH_SHORT).show();
			} else {
				showProgressDialog(getString(R.string.search_address_value,
						keyword));
				// mCurrCity is null if no reverse geocode has succeeded yet.
				GeocodeQuery query = new GeocodeQuery(keyword, mCurrCity);
				mGeocodeSearch.getFromLocationNameAsyn(query);
			}
		} else {
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void getAddressByLocation(double latitude, double longitude) {
		LatLonPoint latlon = new LatLonPoint(latitude, longitude);
		// Looks for an address within a 200 metre radius, with coordinates given in AMap's system.
		RegeocodeQuery query = new RegeocodeQuery(latlon, 200, GeocodeSearch.AMAP);
		mGeocodeSearch.getFromLocationAsyn(query);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			getLocationByAddress();
		}
		// Returning false leaves the editor's default handling of the action in place.
		return false;
	}

	private void showConfirmDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_location_confirm);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						// Zeros in both extras tell the caller the stored location was removed.
						intent.putExtra("lon", 0);
						intent.putExtra("lat", 0);
						LocationEditActivity.this.setResult(
								Activity.RESULT_OK, intent);
						finish();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
