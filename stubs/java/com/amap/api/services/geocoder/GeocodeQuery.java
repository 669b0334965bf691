// Stand-in for the AMap search SDK's geocode query: a place name, searched within a city when one is given.
package com.amap.api.services.geocoder;

public class GeocodeQuery {

	final String name;
	final String city;

	public GeocodeQuery(String name, String city) {
		this.name = name;
		this.city = city;
	}
}
