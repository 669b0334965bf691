// Stand-in for the WeChat SDK's request: what every request sent with IWXAPI.sendReq carries.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public String transaction;
}
