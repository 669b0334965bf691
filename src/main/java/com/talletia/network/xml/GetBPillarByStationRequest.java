/*
 * Fetches the pillar list of a station as XML with a plain GET and parses it into
 * StationPillarModel objects. The pull loop creates the list at NewDataSet and starts a model at
 * each MyTable. It fills fields from the child elements and appends the model when MyTable closes.
 * The closing NewDataSet tag ends the loop early, even if more events follow.
 */
package com.talletia.network.xml;

import com.talletia.model.StationPillarModel;
import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetBPillarByStationRequest extends NetworkRequestXML {
	private static final String URL = "http://203.0.113.10:88/PBMSService.asmx/GetBPillarByStation";
	
	public GetBPillarByStationRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	@Override
	protected Object parseResult(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
		ArrayList<StationPillarModel> list = null;
		StationPillarModel m = null;
		// 是否读到了NewDataSet的结束标签
		boolean finish = false;

		int eventType = xmlParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT && !finish) {
			switch (eventType) {
			
			case XmlPullParser.START_TAG:
				String tag = xmlParser.getName();
				if ("NewDataSet".equals(tag)) {
					list = new ArrayList<StationPillarModel>();
					
				} else if ("MyTable".equals(tag)) {
					m = new StationPillarModel();
					
				} else if ("ID".equals(tag)) {
					m.id = xmlParser.nextText();
					
				} else if ("BPillarNo".equals(tag)) {
					m.bpillarNo = xmlParser.nextText();
					
				} else if ("Status".equals(tag)) {
					// Status, BicycleStatus and MgrBoxStatus must hold decimal integer text for
					// Integer.valueOf.
					m.status = Integer.valueOf(xmlParser.nextText()).intValue();
					
				} else if ("HasBicycle".equals(tag)) {
					// Boolean.valueOf yields true only for the text true in any letter case, so
					// anything else, such as 1, becomes false.
					m.hasBicycle = Boolean.valueOf(xmlParser.nextText()).booleanValue();
					
				} else if ("MgrBoxNo".equals(tag)) {
					m.mgrBoxNo = xmlParser.nextText();
					
				} else if ("BicycleStatus".equals(tag)) {
					m.bicycleStatus = Integer.valueOf(xmlParser.nextText()).intValue();
					
				} else if ("MgrBoxStatus".equals(tag)) {
					m.mgrBoxStatus = Integer.valueOf(xmlParser.nextText()).intValue();
					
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
			// If the document ends before NewDataSet closes, rows already collected are dropped
			// and null is returned, so callers never receive a partial list.
			list = null;
		}

		return list;
	}

	/**
	 * 发送请求
	 */
	@Override
	protected String sendRequest() {
		String result = HttpTools.httpGetRequest(URL, null);
		return result;
	}

}
