// Stand-in for the WeChat SDK's callback: what the app's WXEntryActivity implements to get the answer to
// its request through IWXAPI.handleIntent.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

	/** Requests that WeChat itself starts; the stand-in makes none. */
	default void onReq(BaseReq req) {
	}

	void onResp(BaseResp resp);
}
