// Stand-in for the Baidu location SDK's fix: the coordinates of a platform fix, passed through unchanged.
package com.baidu.location;

import android.location.Location;

public class BDLocation {

	private final double mLatitude;
	private final double mLongitude;

	/**
	 * No conversion to the option's coordinate type happens here, as Baidu's client does for types
	 * such as bd09ll.
	 */
	BDLocation(Location location) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
