// Stand-in for the AMap maps SDK's polyline options: the points, width and colour of a line.
package com.amap.api.maps.model;

import java.util.ArrayList;

public class PolylineOptions {

	final ArrayList<LatLng> points = new ArrayList<LatLng>();
	float width;
	int color;

	public PolylineOptions() {
	}

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}
}
