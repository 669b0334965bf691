// Stand-in for the AMap maps SDK's map: keeps markers, polylines, camera and listeners, and draws nothing.
// The only view it shows is the app's own info window, placed in the map view.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;

public class AMap {

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final FrameLayout mMapView;
	private final UiSettings mUiSettings = new UiSettings();
	private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private final ArrayList<Polyline> mPolylines = new ArrayList<Polyline>();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 10);
	private OnMapLoadedListener mMapLoadedListener;
	private boolean mMapLoadPosted;
	private OnCameraChangeListener mCameraChangeListener;
	private OnMarkerClickListener mMarkerClickListener;
	private InfoWindowAdapter mInfoWindowAdapter;
	private Marker mInfoWindowMarker;
	private View mInfoWindow;
	private MyLocationStyle mMyLocationStyle;
	private LocationSource mLocationSource;
	private Location mMyLocation;
	private final LocationSource.OnLocationChangedListener mMyLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			mMyLocation = location;
		}
	};

	AMap(FrameLayout mapView) {
		mMapView = mapView;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	/** The map counts as loaded once, right after the first listener is set. */
	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mMapLoadedListener = listener;
		if (!mMapLoadPosted) {
			mMapLoadPosted = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mMapLoadedListener != null) {
						mMapLoadedListener.onMapLoaded();
					}
				}
			});
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	/**
	 * The listener is kept but never called, since nothing is drawn to tap; the SDK calls it when
	 * a marker is tapped.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		mMyLocationStyle = style;
	}

	public void setLocationSource(LocationSource source) {
		mLocationSource = source;
	}

	/** Enabling asks the location source for positions; they are kept as the map's own location. */
	public void setMyLocationEnabled(final boolean enabled) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mLocationSource == null) {
					return;
				}
				if (enabled) {
					mLocationSource.activate(mMyLocationListener);
				} else {
					mLocationSource.deactivate();
				}
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	/** Moves the camera at once and then reports the move to the camera listener. */
	public void moveCamera(CameraUpdate update) {
		if (update == null) {
			return;
		}
		final CameraPosition position = new CameraPosition(update.target, update.zoom);
		mCameraPosition = position;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCameraChangeListener != null) {
					mCameraChangeListener.onCameraChange(position);
					mCameraChangeListener.onCameraChangeFinish(position);
				}
			}
		});
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public void clear() {
		hideInfoWindow(mInfoWindowMarker);
		mMarkers.clear();
		mPolylines.clear();
	}

	/** Called by Marker: runs the adapter again and shows its view, the window first and else the contents. */
	public void showInfoWindow(Marker marker) {
		hideInfoWindow(mInfoWindowMarker);
		// Without an adapter nothing is shown, whereas the SDK then shows its default window with
		// the marker's title and snippet.
		if (mInfoWindowAdapter == null) {
			return;
		}
		View window = mInfoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			window = mInfoWindowAdapter.getInfoContents(marker);
		}
		if (window != null) {
			if (window.getParent() instanceof ViewGroup) {
				((ViewGroup) window.getParent()).removeView(window);
			}
			mMapView.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			mInfoWindowMarker = marker;
			mInfoWindow = window;
		}
	}

	/** Called by Marker. */
	public void hideInfoWindow(Marker marker) {
		if (marker != null && marker == mInfoWindowMarker) {
			mMapView.removeView(mInfoWindow);
			mInfoWindowMarker = null;
			mInfoWindow = null;
		}
	}

	/** Called by Marker. */
	public void removeMarker(Marker marker) {
		hideInfoWindow(marker);
		mMarkers.remove(marker);
	}
}
