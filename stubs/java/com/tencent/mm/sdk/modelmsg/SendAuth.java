// Stand-in for the WeChat SDK's sign-in request and its response, which carries the sign-in code.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

	private SendAuth() {
	}

	public static class Req extends BaseReq {

		public String scope;
		public String state;

		public Req() {
		}
	}

	public static class Resp extends BaseResp {

		public String code;
		public String state;

		public Resp() {
		}
	}
}
