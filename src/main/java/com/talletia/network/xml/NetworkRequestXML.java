/*
 * Base for requests whose replies are XML. The final parseResult(String) feeds the response text
 * to an Android pull parser and delegates to the subclass's parseResult(XmlPullParser).
 */
package com.talletia.network.xml;

import android.util.Xml;

import com.talletia.network.NetworkClient;
import com.talletia.network.NetworkRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class NetworkRequestXML extends NetworkRequest {
	
	public NetworkRequestXML(NetworkClient request, int requestCode) {
		super(request, requestCode);
	}

	/**
	 * 解析XML响应数据
	 */
    @Override
	protected final Object parseResult(String xml) {
    	Object result = "解析数据错误";

    	// 解析xml数据
    	XmlPullParser xmlParser = Xml.newPullParser();
        // mResult becomes success only when the subclass returns normally. An
        // XmlPullParserException leaves the parse-error string as the result, and an IOException
        // replaces it with the request-failed string.
        try {
        	xmlParser.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");
        	
        	// 调用子类解析
        	result = parseResult(xmlParser);
        	
        	// 解析结束代表请求成功
        	mResult = NetworkClient.NETWORK_REQUEST_SUCCESS;
        	
        } catch (XmlPullParserException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
			result = "请求失败";
		}

    	return result;
    }
	
    /**
     * 子类实现的XML解析函数
     */
    protected abstract Object parseResult(XmlPullParser parser) throws XmlPullParserException, IOException;
	
}
