// Stand-in for the Weibo SDK's shared web page.
package com.sina.weibo.sdk.api;

public class WebpageObject {

	public String identify;
	public String title;
	public String description;
	public String actionUrl;
	public byte[] thumbData;

	public WebpageObject() {
	}
}
