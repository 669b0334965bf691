// Stand-in for the AMap maps SDK's "my location" style: how the map would draw its own location.
package com.amap.api.maps.model;

public class MyLocationStyle {

	BitmapDescriptor myLocationIcon;

	public MyLocationStyle() {
	}

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		myLocationIcon = icon;
		return this;
	}

	// Colours and widths of the accuracy circle; nothing is drawn.
	public MyLocationStyle strokeColor(int color) {
		return this;
	}

	public MyLocationStyle radiusFillColor(int color) {
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		return this;
	}
}
