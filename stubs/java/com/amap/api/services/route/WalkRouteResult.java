// Stand-in for the AMap search SDK's walking route result.
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class WalkRouteResult {

	private final List<WalkPath> mPaths = new ArrayList<WalkPath>();

	WalkRouteResult(WalkPath path) {
		mPaths.add(path);
	}

	public List<WalkPath> getPaths() {
		return mPaths;
	}
}
