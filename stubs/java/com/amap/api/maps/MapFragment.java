// Stand-in for the AMap maps SDK's map fragment: a platform Fragment whose view is a MapView.
package com.amap.api.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private MapView mMapView;

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same view, and with it the same map, is handed out again when the fragment's view is recreated.
		if (mMapView == null) {
			mMapView = new MapView(inflater.getContext());
		} else if (mMapView.getParent() != null) {
			((ViewGroup) mMapView.getParent()).removeView(mMapView);
		}
		return mMapView;
	}

	public AMap getMap() {
		return mMapView == null ? null : mMapView.getMap();
	}
}
