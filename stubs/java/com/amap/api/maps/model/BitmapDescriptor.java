// Stand-in for the AMap maps SDK's marker image: the drawable resource id, never decoded.
package com.amap.api.maps.model;

public class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
