// Stand-in for the AMap location SDK's fix: a copy of a platform fix. Platform fixes carry no city.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	AMapLocation(Location location) {
		super(location);
	}

	/**
	 * Always null here, whereas the SDK's fixes carry the city name.
	 */
	public String getCity() {
		return null;
	}
}
