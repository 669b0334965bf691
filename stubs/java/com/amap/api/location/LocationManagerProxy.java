// Stand-in for the AMap location SDK's location manager: registers with android.location.LocationManager
// and hands each platform fix, as an AMapLocation, to the app's listener on the main looper.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocationManagerProxy {

	private final LocationManager mLocationManager;
	private final HashMap<AMapLocationListener, LocationListener> mListeners = new HashMap<AMapLocationListener, LocationListener>();
	private boolean mGpsEnable;

	private LocationManagerProxy(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Each call gives a fresh manager, so one got after destroy() works again. */
	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		mGpsEnable = enable;
	}

	/** The provider "lbs" is the network position; GPS is added when it is enabled. */
	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		LocationListener platformListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location));
			}
		};
		mListeners.put(listener, platformListener);
		// The provider argument is never read: the network provider is always asked, and GPS only
		// after setGpsEnable(true), while the SDK also takes a GPS-only provider.
		List<String> providers = mLocationManager.getAllProviders();
		if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance,
					platformListener, Looper.getMainLooper());
		}
		if (mGpsEnable && providers.contains(LocationManager.GPS_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance,
					platformListener, Looper.getMainLooper());
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener platformListener = mListeners.remove(listener);
		if (platformListener != null) {
			mLocationManager.removeUpdates(platformListener);
		}
	}

	public void destroy() {
		for (AMapLocationListener listener : new ArrayList<AMapLocationListener>(mListeners.keySet())) {
			removeUpdates(listener);
		}
	}
}
