// Stand-in for the AMap search SDK's walking path: its steps in order.
package com.amap.api.services.route;

import java.util.ArrayList;
import java.util.List;

public class WalkPath {

	private final List<WalkStep> mSteps = new ArrayList<WalkStep>();

	WalkPath(WalkStep step) {
		mSteps.add(step);
	}

	public List<WalkStep> getSteps() {
		return mSteps;
	}
}
