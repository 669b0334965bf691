// Stand-in for the Umeng feedback SDK's reply: "dev_reply" is the developer's, "user_reply" the user's.
package com.umeng.fb.model;

public class Reply {

	public String type;
	public String content;
	public long created_at;

	Reply(String type, String content, long createdAt) {
		this.type = type;
		this.content = content;
		this.created_at = createdAt;
	}
}
