// Stand-in for the AMap search SDK's route search: a walking route is the straight line between its two
// end points, posted to the main looper.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class RouteSearch {

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int rCode);

		void onDriveRouteSearched(DriveRouteResult result, int rCode);

		void onWalkRouteSearched(WalkRouteResult result, int rCode);
	}

	public static class FromAndTo {

		final LatLonPoint from;
		final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	public static class WalkRouteQuery {

		final FromAndTo fromAndTo;
		final int mode;

		public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
			this.fromAndTo = fromAndTo;
			this.mode = mode;
		}
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnRouteSearchListener mListener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		mListener = listener;
	}

	/**
	 * query.mode is never read, and the result has no distance or duration, which the SDK's walk
	 * path carries.
	 */
	public void calculateWalkRouteAsyn(WalkRouteQuery query) {
		List<LatLonPoint> line = new ArrayList<LatLonPoint>();
		line.add(query.fromAndTo.from);
		line.add(query.fromAndTo.to);
		final WalkRouteResult result = new WalkRouteResult(new WalkPath(new WalkStep(line)));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onWalkRouteSearched(result, 0);
				}
			}
		});
	}
}
