// Stand-in for the Umeng feedback SDK's conversation: the replies in memory. A sync "sends" the user's new
// replies and receives the developer's, of which there are none without a server.
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

	public interface OnChangeListener {
		void onChange();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Reply> mReplies = new ArrayList<Reply>();
	private final List<Reply> mUnsentReplies = new ArrayList<Reply>();
	private OnChangeListener mListener;

	public Conversation() {
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	public List<Reply> getReplyList() {
		return mReplies;
	}

	public void addUserReply(String content) {
		Reply reply = new Reply("user_reply", content, System.currentTimeMillis());
		mReplies.add(reply);
		mUnsentReplies.add(reply);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onChange();
				}
			}
		});
	}

	public void sync(final SyncListener listener) {
		final List<Reply> sent = new ArrayList<Reply>(mUnsentReplies);
		mUnsentReplies.clear();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSendUserReply(sent);
				listener.onReceiveDevReply(new ArrayList<Reply>());
			}
		});
	}
}
