// Stand-in for the AMap maps SDK's polyline: keeps its points and visibility, draws nothing.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

	private List<LatLng> mPoints;
	private boolean mVisible = true;

	public Polyline(PolylineOptions options) {
		mPoints = new ArrayList<LatLng>(options.points);
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public void setPoints(List<LatLng> points) {
		mPoints = new ArrayList<LatLng>(points);
	}
}
