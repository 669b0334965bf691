// Stand-in for the WeChat SDK's response: errCode 0 is success; the transaction is the request's.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public int errCode;
	public String transaction;
}
