/*
 * Shows nearby bike stations on a map and lets the user pick one to see its counts and distance.
 * Location updates run between onResume and onPause. The first fix centres the camera and starts a
 * reverse geocode, whose callback sets mCity and triggers searchStationByNetwork. Search and
 * detail replies both arrive in postResult: search replies rebuild the markers in updateStations,
 * and detail replies refresh the selected marker's window. mCurrClickMarker holds the selection,
 * and marker clicks, the info window's close button, network replies and StationListFragment
 * (through setClickMarker) all read or reset it.
 */
package com.talletia.fragment;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.talletia.Talletia.CyclingActivity;
import com.talletia.Talletia.MainActivity;
import com.talletia.Talletia.R;
import com.talletia.model.StationModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetStationDetailRequest;
import com.talletia.network.json.SearchStationRequest;
import com.talletia.tools.Tools;
import com.talletia.zxing.CaptureActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class StationFragment extends BaseFragment implements OnClickListener,
		InfoWindowAdapter, NetworkClient, OnGeocodeSearchListener,
		OnMapLoadedListener, OnMarkerClickListener, AMapLocationListener {

	/**
	 * Request codes passed to each network request and matched in postResult to tell which reply
	 * has arrived.
	 */
	private static final int REQUEST_CODE_SEARCH_STATION = 0;
	private static final int REQUEST_CODE_GET_STATION_DETAIL = 1;

	private AMap mAMap;
	private Marker mCurrLocationMarker;
	/**
	 * Currently selected station marker, shown with the highlighted icon; null when nothing is
	 * selected.
	 */
	private Marker mCurrClickMarker;
	private LocationManagerProxy mLocationManager;
	private MapFragment mMapFragment;
	/**
	 * City from the reverse geocode; it stays null until onRegeocodeSearched succeeds and is sent
	 * with every station request.
	 */
	private String mCity;
	private GeocodeSearch mGeocoderSearch;

	/**
	 * Last list passed to updateStations; marker i in mStationMarkerList was built from element i,
	 * and setClickMarker relies on that order.
	 */
	private ArrayList<StationModel> mStationList;
	private final ArrayList<Marker> mStationMarkerList = new ArrayList<Marker>();

	/**
	 * Once the map has loaded, searchStationByNetwork searches around the camera target instead of
	 * the device position.
	 */
	private boolean mIsLoadMapFinish = false;
	/**
	 * Last known position, also read by StationListFragment for distances; (0,0) means no fix yet
	 * to the location button, the search and the first-fix branch of onLocationChanged.
	 */
	protected double mCurrLongitude = 0;
	protected double mCurrLatitude = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reverse-geocode results come back to onRegeocodeSearched on this fragment.
		mGeocoderSearch = new GeocodeSearch(getActivity());
		mGeocoderSearch.setOnGeocodeSearchListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_station, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initView casts the host activity and looks up the embedded map fragment, so it runs only
		// once the activity exists.
		initView();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The manager is released and nulled here and recreated in onResume, so location updates
		// only arrive while the fragment is resumed.
		mLocationManager.removeUpdates(this);
		mLocationManager.destroy();
		mLocationManager = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Removes the nested map fragment along with this view; an IllegalStateException, such as
		// one from committing after state is saved, is swallowed.
		try {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.remove(mMapFragment).commit();
		} catch (IllegalStateException e) {
			// Ignore illegal state exception.
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Undoes the addIgnoredView from initView so the sliding menu stops skipping touches on
		// the map view.
		MainActivity main = (MainActivity) getActivity();
		if (main != null) {
			main.getSlidingMenu().removeIgnoredView(mMapFragment.getView());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Asks for "lbs" updates no more often than every 5000 ms and every 10 m, delivered to
		// onLocationChanged(AMapLocation).
		mLocationManager = LocationManagerProxy.getInstance(getActivity());
		mLocationManager.setGpsEnable(true);
		mLocationManager.requestLocationData("lbs",
				5000, 10, this);
	}

	/**
	 * Does nothing until initView has set mMapFragment.
	 */
	public void hideMapView() {
		if (mMapFragment != null) {
			mMapFragment.getView().setVisibility(View.GONE);
		}
	}

	private void initView() {
		// title
		((TextView) findViewById(R.id.content_title))
				.setText(R.string.activity_station_title);
		ImageView backBtn = (ImageView) findViewById(R.id.content_title_back_btn);
		backBtn.setImageResource(R.drawable.btn_title_menu_gray);
		backBtn.setOnClickListener(this);
		ImageView scanBtn = (ImageView) findViewById(R.id.content_title_right_btn);
		scanBtn.setImageResource(android.R.drawable.ic_menu_camera);
		scanBtn.setVisibility(View.VISIBLE);
		scanBtn.setOnClickListener(this);

		// The map is a fragment declared in this fragment's layout, found by id through the
		// fragment manager.
		mMapFragment = (MapFragment) getFragmentManager().findFragmentById(
				R.id.fragment_station_map);

		mAMap = mMapFragment.getMap();

		MainActivity main = (MainActivity) getActivity();
		// Keeps the sliding menu from treating drags on the map as menu swipes.
		main.getSlidingMenu().addIgnoredView(mMapFragment.getView());

		mAMap.getUiSettings().setZoomControlsEnabled(false);
		mAMap.setOnMapLoadedListener(this);
		mAMap.setOnMarkerClickListener(this);
		mAMap.setInfoWindowAdapter(this);

		// Marker for the user's position, anchored at its centre; it gets a real position on the
		// first location update.
		MarkerOptions option = new MarkerOptions();
		option.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.ico_map_current_position));
		mCurrLocationMarker = mAMap.addMarker(option);
		mCurrLocationMarker.setAnchor(0.5f, 0.5f);

		findViewById(R.id.fragment_station_location_btn).setOnClickListener(
				this);
		findViewById(R.id.fragment_station_refresh_btn).setOnClickListener(this);
		findViewById(R.id.fragment_station_ride_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.content_title_back_btn: {
			MainActivity activity = (MainActivity) getActivity();
			activity.showMenu();
		}
			break;

		case R.id.content_title_right_btn: {
			Activity activity = getActivity();
			Intent intent = new Intent(activity, CaptureActivity.class);
			activity.startActivity(intent);
		}
			break;

		case R.id.fragment_station_location_btn: {
			// With no fix yet there is nothing to centre on.
			if (mCurrLongitude == 0 && mCurrLatitude == 0) {
				Toast.makeText(getActivity(),
						R.string.location_unavailable, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
					new LatLng(mCurrLatitude, mCurrLongitude), 16);
			mAMap.moveCamera(update);
		}
			break;

		case R.id.fragment_station_refresh_btn: {
			searchStationByNetwork();
		}
			break;
			
		case R.id.fragment_station_ride_btn: {
			MobclickAgent.onEvent(getActivity(), "ride in station");
			Intent intent = new Intent(getActivity(), CyclingActivity.class);
			startActivity(intent);
		}
			break;

		default:
			break;
		}
	}

	/**
	 * Selects the row picked in StationListFragment; position indexes mStationMarkerList, which
	 * updateStations filled in list order. Picking the already selected marker does nothing.
	 * Otherwise the old marker gets the normal icon, the camera centres on the station at zoom 16,
	 * and the new marker is highlighted with its info window opened.
	 */
	protected void setClickMarker(int position) {
		Marker marker = mStationMarkerList.get(position);

		StationModel station = (StationModel) marker.getObject();
		if (!marker.equals(mCurrClickMarker)) {
			if (mCurrClickMarker != null) {
				mCurrClickMarker.setIcon(BitmapDescriptorFactory
						.fromResource(R.drawable.ico_station_2x));
			}

			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(station.lat,  
			        station.lon), 16); 
			mAMap.moveCamera(cameraUpdate);
			
			mCurrClickMarker = marker;
			mCurrClickMarker.setIcon(BitmapDescriptorFactory
					.fromResource(R.drawable.ico_station_1_2x));
			mCurrClickMarker.showInfoWindow();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Nothing.
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Nothing.
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Nothing.
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Nothing.
	}

	/**
	 * Repeats of the same coordinates are ignored. On the first fix, while the stored position is
	 * still (0,0), it centres the camera at zoom 16 and starts a reverse geocode within 200 m,
	 * which leads to the first station search. Every new position moves the location marker and is
	 * stored.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {

		double lon = location.getLongitude();
		double lat = location.getLatitude();

		if (lon == mCurrLongitude && lat == mCurrLatitude) {
			return;
		}

		LatLng latlng = new LatLng(lat, lon);
		if (mCurrLongitude == 0 && mCurrLatitude == 0) {
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latlng, 16);
			mAMap.moveCamera(update);

			mCurrLatitude = lat;
			mCurrLongitude = lon;

			LatLonPoint latLonPoint = new LatLonPoint(lat, lon);
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
					GeocodeSearch.AMAP);
			mGeocoderSearch.getFromLocationAsyn(query);
		}

		mCurrLocationMarker.setPosition(latlng);

		mCurrLatitude = lat;
		mCurrLongitude = lon;
	}

	/**
	 * Not used while getInfoWindow returns a full view.
	 */
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	/**
	 * Builds the window from the StationModel attached to the marker: name, empty pillars,
	 * available bicycles and distance from the stored position. Distances of 1000 m or more show
	 * in km to one decimal, e.g. 1534 m → "1.5km"; shorter ones are cut to whole metres, e.g.
	 * 999.7 → "999m".
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		final View layout = getActivity().getLayoutInflater().inflate(
				R.layout.layout_station_info_window, null);

		StationModel station = (StationModel) marker.getObject();
		TextView nameView = ((TextView) layout
				.findViewById(R.id.layout_station_name));
		nameView.setText(station.name);

		// seat counts.
		TextView seatCountView = ((TextView) layout
				.findViewById(R.id.layout_station_seat_count_value));
		seatCountView.setText(String.valueOf(station.EmptyBPillarCount));

		// bicycle counts.
		TextView bicycleCountView = ((TextView) layout
				.findViewById(R.id.layout_station_bicycle_count_value));
		bicycleCountView.setText(String.valueOf(station.UsefulBicycleCount));

		// distance.
		float distanceF = Tools.calcDistFromAToB(mCurrLatitude,
				mCurrLongitude, (float) station.lat, (float) station.lon);
		String str_distance = null;
		if (distanceF >= 1000) {
			str_distance = String.format("%.1fkm", distanceF / 1000);
		} else {
			int dis = (int) distanceF;
			str_distance = String.format("%dm", dis);
		}
		TextView distanceView = ((TextView) layout
				.findViewById(R.id.layout_station_distance_value));
		distanceView.setText(str_distance);

		// Closing deselects the marker: the window hides, the normal icon returns, and the
		// selection is cleared so the next tap counts as a new selection.
		layout.findViewById(R.id.layout_station_close_btn).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrClickMarker.hideInfoWindow();
						mCurrClickMarker
								.setIcon(BitmapDescriptorFactory
										.fromResource(R.drawable.ico_station_2x));
						mCurrClickMarker = null;
					}
				});

		return layout;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
		// Do nothing.
	}

	@Override
	public void onMapLoaded() {
		mIsLoadMapFinish = true;
	}

	/**
	 * The progress dialog is dismissed first. A successful search replaces all station markers. A
	 * successful detail reply copies its pillar and bicycle counts into the selected marker's
	 * model and reopens the window so getInfoWindow redraws with them; if the selection was
	 * cleared meanwhile, the reply is dropped. A failed detail request clears the selection so
	 * that marker can be tapped again.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		dismissProgressDialog();

		if (resultCode == 0) {
			if (requestCode == REQUEST_CODE_SEARCH_STATION) {
				updateStations((ArrayList<StationModel>) resultData);

			} else if (requestCode == REQUEST_CODE_GET_STATION_DETAIL) {
				StationModel station = (StationModel) resultData;

				if (mCurrClickMarker != null) {
					mCurrClickMarker.setIcon(BitmapDescriptorFactory
							.fromResource(R.drawable.ico_station_1_2x));

					Object obj = mCurrClickMarker.getObject();
					if (obj != null && obj instanceof StationModel) {
						StationModel item = (StationModel) obj;
						
						item.BPillarCount = station.BPillarCount;
						item.EmptyBPillarCount = station.EmptyBPillarCount;
						item.UsefulBicycleCount = station.UsefulBicycleCount;
						
						mCurrClickMarker.showInfoWindow();
					}
				}
			}
		} else {
			if (requestCode == REQUEST_CODE_GET_STATION_DETAIL) {
				mCurrClickMarker = null;
			}
			
			showError(resultCode);
		}
	}

	/**
	 * Every previous marker is removed, then one marker is added per station with its model
	 * attached through setObject, and the camera centres on the first station at zoom 16. A null
	 * or empty list leaves no station markers and the camera unchanged.
	 */
	protected void updateStations(ArrayList<StationModel> stations) {
		// add markers.
		mStationList = stations;

		for (Marker marker : mStationMarkerList) {
			marker.remove();
		}
		mStationMarkerList.clear();

		if (mStationList != null && mStationList.size() > 0) {
			for (StationModel station : mStationList) {

				Marker stationMarker = mAMap.addMarker(new MarkerOptions()
						.position(new LatLng(station.lat, station.lon))
						.title(station.name).snippet("")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ico_station_2x))
						.perspective(false).draggable(false));
				stationMarker.setObject(station);

				mStationMarkerList.add(stationMarker);
			}

			StationModel station = mStationList.get(0);
			mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					station.lat, station.lon), 16));
		}
	}

	/**
	 * Returns when detached from the activity and needs both a connection and a fix. It searches
	 * around the camera centre once the map has loaded, otherwise around the device, so a refresh
	 * after panning searches the area in view.
	 */
	void searchStationByNetwork() {
		if (getActivity() == null) {
			return;
		}

		boolean connect = Tools.getConnectNetState(getActivity());
		if (connect) {
			
			if (mCurrLatitude == 0 && mCurrLongitude == 0) {
				showToast(R.string.location_unavailable);
				return;
			}

			showProgressDialog(R.string.searching_station);

			SearchStationRequest request = new SearchStationRequest(this,
					REQUEST_CODE_SEARCH_STATION);
			if (mIsLoadMapFinish) {
				CameraPosition curPosition = mAMap.getCameraPosition();
				request.setData(mCity, curPosition.target.longitude,
						curPosition.target.latitude);

			} else {
				request.setData(mCity, mCurrLongitude, mCurrLatitude);
			}
			request.execute();
			setNetworkRequest(request);
			
		} else {
			showToast(R.string.network_unavailable);
		}
	}
	
	/**
	 * Fetches live counts for one station; the reply comes back to postResult under
	 * REQUEST_CODE_GET_STATION_DETAIL. Without a connection the pending selection is cleared.
	 */
	private void getStationDetailByNetwork(int id) {
		boolean connect = Tools.getConnectNetState(getActivity());
		if (connect) {
			showProgressDialog(R.string.getting_station_detail);

			GetStationDetailRequest request = new GetStationDetailRequest(this,
					REQUEST_CODE_GET_STATION_DETAIL);
			request.setData(mCity, id);
			request.execute();

		} else {
			mCurrClickMarker = null;
			Toast.makeText(getActivity(), R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Tapping the selected marker returns false, leaving it to the map's default handling. A
	 * station tap deselects the previous marker. For one fixed city name the new marker is
	 * highlighted and shown straight from the list data. For any other city the detail is fetched
	 * first, and the highlight is applied in postResult. Markers without a StationModel, such as
	 * the location marker, also return false.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker.equals(mCurrClickMarker)) {
			return false;
		}

		Object object = marker.getObject();
		if (object != null && object instanceof StationModel) {
			StationModel station = (StationModel) object;

			if (mCurrClickMarker != null) {
				mCurrClickMarker.hideInfoWindow();
				mCurrClickMarker.setIcon(BitmapDescriptorFactory
						.fromResource(R.drawable.ico_station_2x));
			}

			mCurrClickMarker = marker;
			if ("厦门市".equals(mCity)) {
				mCurrClickMarker.setIcon(BitmapDescriptorFactory
						.fromResource(R.drawable.ico_station_1_2x));
				mCurrClickMarker.showInfoWindow();
				
			} else {
				getStationDetailByNetwork(station.id);
			}
			return true;
		}

		return false;
	}

	/**
	 * On success, meaning rCode 0 with an address, it stores the city and runs the first station
	 * search; otherwise it shows a failure toast.
	 */
	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
		// 搜索逆编码完成. 
		
		if (rCode == 0 &&
			regeocodeResult.getRegeocodeAddress() != null) {
			mCity = regeocodeResult.getRegeocodeAddress().getCity();
			searchStationByNetwork();
			
		} else {
			showToast(R.string.request_failed);
		}
	}
}
