/*
 * Base activity for map screens. A subclass assigns mMapView (and mAMap) during its own onCreate,
 * and from then on the lifecycle callbacks here forward resume, pause, destroy and state saving to
 * the map view. Each forward is skipped while mMapView is null. calcRecordBounds builds a camera
 * that centres a list of points and zooms out enough to fit them.
 */
package com.talletia.Talletia;

import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import java.util.List;

/**
 * Base of the screens with a map: subclasses set mMapView and mAMap, and the map follows the
 * activity's lifecycle.
 */
public class MapActivity extends BaseActivity {

	protected MapView mMapView;
	protected AMap mAMap;

	@Override
	protected void onResume() {
		super.onResume();
		if (mMapView != null) {
			mMapView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMapView != null) {
			mMapView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	/**
	 * @return a camera on the centre of the points, zoomed out as far as they need but not closer
	 *         than zoom; null for no points
	 */
	protected CameraUpdate calcRecordBounds(List<LatLng> points, float zoom) {
		if (points == null || points.isEmpty()) {
			return null;
		}
		// The extremes start at the opposite ends of the valid ranges, so the first point always
		// replaces all four.
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (LatLng point : points) {
			minLat = Math.min(minLat, point.latitude);
			maxLat = Math.max(maxLat, point.latitude);
			minLon = Math.min(minLon, point.longitude);
			maxLon = Math.max(maxLon, point.longitude);
		}
		// The wider of the latitude and longitude extents decides the zoom. All points equal give
		// a span of 0, which keeps the zoom passed in.
		double span = Math.max(maxLat - minLat, maxLon - minLon);
		if (span > 0) {
			// Each zoom level halves the degrees shown across the map, 360 at level 0.
			zoom = Math.min(zoom, (float) (Math.log(360 / span) / Math.log(2)));
		}
		// The centre is the midpoint of the bounding box, not the average of the points.
		return CameraUpdateFactory.newLatLngZoom(new LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2), zoom);
	}
}
