// Stand-in for the Umeng feedback SDK with no feedback server: one conversation per application, kept in memory.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

import java.util.WeakHashMap;

public class FeedbackAgent {

	private static final WeakHashMap<Context, Conversation> sConversations = new WeakHashMap<Context, Conversation>();

	private final Context mApplication;

	public FeedbackAgent(Context context) {
		mApplication = context.getApplicationContext();
	}

	/** There is no server to fetch replies from. */
	public void sync() {
	}

	public Conversation getDefaultConversation() {
		synchronized (sConversations) {
			Conversation conversation = sConversations.get(mApplication);
			if (conversation == null) {
				conversation = new Conversation();
				sConversations.put(mApplication, conversation);
			}
			return conversation;
		}
	}
}
