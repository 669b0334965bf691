// Stand-in for the AMap search SDK's geocoder: asks android.location.Geocoder and posts the answer to the
// main looper. Success is rCode 0; a failed lookup answers with a non-zero rCode and no result.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {

	public static final String AMAP = "autonavi";

	private static final int CODE_SUCCESS = 0;
	private static final int CODE_FAILED = 1;
	private static final int MAX_RESULTS = 10;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Geocoder mGeocoder;
	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
		mGeocoder = new Geocoder(context);
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	/** Reverse geocode: the city is the locality of the first address found at the point. */
	public void getFromLocationAsyn(RegeocodeQuery query) {
		Answer answer = new Answer() {
			@Override
			void deliver(List<Address> addresses) {
				if (addresses == null || addresses.isEmpty()) {
					mListener.onRegeocodeSearched(null, CODE_FAILED);
				} else {
					RegeocodeAddress address = new RegeocodeAddress(addresses.get(0).getLocality());
					mListener.onRegeocodeSearched(new RegeocodeResult(address), CODE_SUCCESS);
				}
			}
		};
		if (Geocoder.isPresent()) {
			// The query's radius and coordinate type are never read; the SDK uses them for the
			// search range and to tell whether the point is in GPS or AMap coordinates.
			mGeocoder.getFromLocation(query.point.getLatitude(), query.point.getLongitude(), 1, answer);
		} else {
			answer.onError(null);
		}
	}

	/** Forward geocode: every address found with a position, possibly none. */
	public void getFromLocationNameAsyn(GeocodeQuery query) {
		Answer answer = new Answer() {
			@Override
			void deliver(List<Address> addresses) {
				if (addresses == null) {
					mListener.onGeocodeSearched(null, CODE_FAILED);
					return;
				}
				List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
				for (Address address : addresses) {
					if (address.hasLatitude() && address.hasLongitude()) {
						list.add(new GeocodeAddress(new LatLonPoint(address.getLatitude(), address.getLongitude())));
					}
				}
				mListener.onGeocodeSearched(new GeocodeResult(list), CODE_SUCCESS);
			}
		};
		String name = query.city == null ? query.name : query.name + ", " + query.city;
		if (Geocoder.isPresent()) {
			mGeocoder.getFromLocationName(name, MAX_RESULTS, answer);
		} else {
			answer.onError(null);
		}
	}

	/** Takes the platform's answer, which may come on any thread, to the listener on the main looper. */
	private abstract class Answer implements Geocoder.GeocodeListener {

		abstract void deliver(List<Address> addresses);

		@Override
		public void onGeocode(final List<Address> addresses) {
			post(addresses);
		}

		@Override
		public void onError(String errorMessage) {
			post(null);
		}

		private void post(final List<Address> addresses) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						deliver(addresses);
					}
				}
			});
		}
	}
}
