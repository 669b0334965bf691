// Stand-in for the AMap search SDK's reverse geocoded address.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

	private final String mCity;

	RegeocodeAddress(String city) {
		mCity = city;
	}

	public String getCity() {
		return mCity;
	}
}
