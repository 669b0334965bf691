/*
 * Requests a bicycle lease. setData stores the phone, password, management box number and pillar
 * number, and sendRequest URL-encodes them into a GET query. parseResult returns the text of the
 * first int element in the reply as a string, or an empty string when none appears.
 */
package com.talletia.network.xml;

import android.util.Log;

import com.talletia.network.NetworkClient;
import com.talletia.tools.HttpTools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LeaseBicycleRequest extends NetworkRequestXML {
	private static final String URL = "https://203.0.113.20/PBMSService.asmx/Lease";

	private String mPhone, mPassword;
	private String mLeaseMgrBoxNo, mBPillarNo;
	
	public LeaseBicycleRequest(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	public void setData(String phone, String password, String boxNo, String pillarNo) {
		mPhone = phone;
		mPassword = password;
		mLeaseMgrBoxNo = boxNo;
		mBPillarNo = pillarNo;
	}

	@Override
	protected Object parseResult(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			
			case XmlPullParser.START_TAG:
				String tag = parser.getName();
				// Returns as soon as the first int element is read, so the rest of the document is
				// never parsed.
				if ("int".equals(tag)) {
					String ret = parser.nextText();
					return ret;
				} 
				break;
			}

			// 继续下一个node循环
			eventType = parser.next();
		}

		return "";
	}

	@Override
	protected String sendRequest() {
		String param = String.format("?PhoneNo=%s&MgrBoxNo=%s&BPillarNo=%s&Password=%s",
				encode(mPhone), encode(mLeaseMgrBoxNo), encode(mBPillarNo), encode(mPassword));
		String result = HttpTools.httpGetRequest(URL, param);
		Log.v("app", "get result " + result);
		return result;
	}

	/**
	 * Encodes form-style in UTF-8, so a space becomes + and & becomes %26. On
	 * UnsupportedEncodingException the raw value is used instead.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
