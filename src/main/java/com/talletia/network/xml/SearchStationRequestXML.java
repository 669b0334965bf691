/*
 * Finds stations near a coordinate. setData stores the point, and sendRequest asks the service for
 * stations around it with a GET query. parseResult turns the XML table into StationModel objects
 * with a NewDataSet and MyTable walk, and returns null when the data set never closes.
 */
package com.talletia.network.xml;

import com.talletia.model.StationModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchStationRequestXML extends NetworkRequestXML {
	private static final String URL = "http://203.0.113.20/PBMSService.asmx/GetStationByLatLng";

	// 发送数据
	private double mLat, mLon;
	
	public SearchStationRequestXML(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	/**
	 * Takes longitude first and latitude second, the reverse of the query's Lat then Lng order.
	 */
	public void setData(double lon, double lat) {
		mLat = lat;
		mLon = lon;
	}

	@Override
	protected String sendRequest() {
		// Locale.US keeps a period as the decimal separator. With six decimals and a fixed Total
		// of 10, lat 31.5 and lon 120.25 give ?Lat=31.500000&Lng=120.250000&Total=10.
		String param = String.format(Locale.US, "?Lat=%.6f&Lng=%.6f&Total=%d", mLat, mLon, 10);
		String result = HttpTools.httpGetRequest(URL, param);
		return result;
	}

	@Override
	protected Object parseResult(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
		ArrayList<StationModel> list = null;
		StationModel m = null;
		// 是否读到了NewDataSet的结束标签
		boolean finish = false;
		
		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && !finish) {
			switch (eventType) {
			
			case XmlPullParser.START_TAG:
				// StationNo, Location, Status and Distance are matched but ignored, and their text
				// is passed over by the following next calls. ID must be integer text for
				// Integer.parseInt, and the coordinates are kept as float, which holds about seven
				// significant digits.
				String tag = xmlParser.getName();
				if ("NewDataSet".equals(tag)) {
					list = new ArrayList<StationModel>();
					
				} else if ("MyTable".equals(tag)) {
					m = new StationModel();
					
				} else if ("ID".equals(tag)) {
					m.id = Integer.parseInt(xmlParser.nextText());
					
				} else if ("StationNo".equals(tag)) {
					
				} else if ("StationName".equals(tag)) {
					m.name = xmlParser.nextText();
					
				} else if ("Location".equals(tag)) {
					
				} else if ("Longitude".equals(tag)) {
					m.lon = Float.valueOf(xmlParser.nextText()).floatValue();
					
				} else if ("Latitude".equals(tag)) {
					m.lat = Float.valueOf(xmlParser.nextText()).floatValue();
					
				} else if ("Status".equals(tag)) {
					
				} else if ("Distance".equals(tag)) {
					
				}
				break;
				
			case XmlPullParser.END_TAG:
				tag = xmlParser.getName();
				if ("NewDataSet".equals(tag)) {
					finish = true;
					
				} else if ("MyTable".equals(tag)) {
					list.add(m);
					
				}
				break;
			}

			// 继续下一个node循环
			eventType = xmlParser.next();
		}

		// 数据不完整时不返回结果
		if (!finish) {
			list = null;
		}

		return list;
	}

}
