// Stand-in for the AMap search SDK's bus route result; the app never searches bus routes.
package com.amap.api.services.route;

public class BusRouteResult {

	BusRouteResult() {
	}
}
