// Stand-in for the Baidu location SDK's client: while started, it listens to android.location.LocationManager
// (network, and GPS when asked) and hands each fix, as a BDLocation, to the registered listeners on the main looper.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final LocationManager mLocationManager;
	private final ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final LocationListener mPlatformListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			BDLocation fix = new BDLocation(location);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
				listener.onReceiveLocation(fix);
			}
		}
	};

	public LocationClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	/** The scan span is the shortest time between two fixes. */
	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		List<String> providers = mLocationManager.getAllProviders();
		if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
			// The scan span goes straight to the platform as the minimum interval, so a span under
			// 1000 ms still gives repeated fixes, whereas Baidu's client then locates only once.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mOption.scanSpan, 0,
					mPlatformListener, Looper.getMainLooper());
		}
		if (mOption.openGps && providers.contains(LocationManager.GPS_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mOption.scanSpan, 0,
					mPlatformListener, Looper.getMainLooper());
		}
	}

	public void stop() {
		mStarted = false;
		mLocationManager.removeUpdates(mPlatformListener);
	}
}
