// Stand-in for the AMap maps SDK's marker: keeps its place, icon and object; its map shows the info window.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {

	private final AMap mMap;
	private LatLng mPosition;
	private BitmapDescriptor mIcon;
	private boolean mVisible = true;
	private Object mObject;

	/**
	 * Title and snippet from the options are dropped, unlike the SDK's marker, which returns them
	 * from getTitle and getSnippet.
	 */
	public Marker(AMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.position;
		mIcon = options.icon;
	}

	// The anchor only places a drawn icon; nothing is drawn.
	public void setAnchor(float anchorU, float anchorV) {
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public void setObject(Object object) {
		mObject = object;
	}

	public Object getObject() {
		return mObject;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		mMap.hideInfoWindow(this);
	}

	public void remove() {
		mMap.removeMarker(this);
	}
}
