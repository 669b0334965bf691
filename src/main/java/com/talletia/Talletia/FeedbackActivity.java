/*
 * Shows a feedback conversation as a chat list and lets the user send new replies to it.
 * `onCreate` syncs the feedback agent and registers this activity for conversation changes.
 * `onChange` then refreshes the list and scrolls to the newest reply. Pulling at the end of the
 * list starts another sync with this activity as the listener, and `onReceiveDevReply` ends the
 * pull indicator. The adapter reads rows straight from the conversation's reply list, so a
 * data-changed notification is enough to redraw after that list changes. The send button is
 * enabled only while the trimmed input is non-empty.
 */
package com.talletia.Talletia;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;
import com.talletia.view.pullToRefresh.PullToRefreshBase;
import com.talletia.view.pullToRefresh.PullToRefreshListView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.util.List;

public class FeedbackActivity extends BaseActivity implements
		Conversation.OnChangeListener, TextWatcher, View.OnClickListener, SyncListener,
		PullToRefreshBase.OnRefreshListener<ListView> {

	private Button mSendButton;
	private EditText mFeedbackContent;
	private FeedbackAdapter mFeedbackAdapter;
	private ListView mFeedbackListView;
	private PullToRefreshListView mPullToRefreshListView;
	private Conversation mFeedbackConversation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback);

		FeedbackAgent agent = new FeedbackAgent(this);
		agent.sync();
		mFeedbackConversation = agent.getDefaultConversation();
		mFeedbackConversation.setOnChangeListener(this);

		initView();
	}

	private void initView() {
		setTitle(R.string.main_tab_feedback);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		
		mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.activity_feedback_list);
		// Refresh is triggered from the bottom of the list, where the newest replies appear.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullToRefreshListView.setOnRefreshListener(this);
		
		mFeedbackListView = mPullToRefreshListView.getRefreshableView();
		mFeedbackContent = (EditText) findViewById(R.id.activity_feedback_content);
		mSendButton = (Button) findViewById(R.id.activity_feedback_send_btn);
		mSendButton.setOnClickListener(this);
		mFeedbackContent.addTextChangedListener(this);
		mFeedbackAdapter = new FeedbackAdapter();
		mFeedbackListView.setAdapter(mFeedbackAdapter);
	}

	@Override
	public void onChange() {
		mFeedbackAdapter.notifyDataSetChanged();
		// Selects the last row by index; for example, with 5 replies this selects row 4.
		mFeedbackListView
				.setSelection(mFeedbackConversation.getReplyList().size() - 1);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String content = s.toString().trim();
		// Input of only spaces, such as "   ", trims to an empty string and leaves the button
		// disabled.
		mSendButton.setEnabled(content != null && content.length() > 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_feedback_send_btn:
			// Clearing the field afterwards fires `afterTextChanged` with empty text, which
			// disables the send button again until new text is typed.
			mFeedbackConversation.addUserReply(mFeedbackContent.getText()
					.toString().trim());
			mFeedbackContent.setText("");
			break;
		case R.id.content_title_back_btn:
			finish();
			break;
		}
	}

	/**
	 * Each row is one reply from the conversation, and the row count is the size of the live reply
	 * list.
	 */
	private class FeedbackAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFeedbackConversation.getReplyList().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated and gets a holder, which stores itself as the view's tag. A
			// recycled row gets its holder back from that tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_feedback_reply, parent, false);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Reply reply = mFeedbackConversation.getReplyList().get(position);

			// A fresh holder's type is the empty string, so the first binding of a newly inflated
			// row always applies a style.
			if (!holder.type.equals(reply.type)) {
				// Developer replies sit on the left with the developer avatar; all other replies
				// sit on the right with the user avatar. The hidden avatar is made `INVISIBLE`,
				// not `GONE`, so it still reserves its space.
				if (reply.type.equals("dev_reply")) {
					holder.devAvatar.setVisibility(View.VISIBLE);
					holder.userAvatar.setVisibility(View.INVISIBLE);
					holder.content
							.setBackgroundResource(R.drawable.bg_feedback_dev_reply_normal);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					holder.content.setLayoutParams(param);
				} else {
					holder.devAvatar.setVisibility(View.INVISIBLE);
					holder.userAvatar.setVisibility(View.VISIBLE);
					holder.content
							.setBackgroundResource(R.drawable.bg_feedback_user_reply_normal);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					holder.content.setLayoutParams(param);
				}
			}
			
			// Every non-developer reply shows the signed-in user's stored avatar. The stored
			// gender picks the fallback image used until the avatar loads.
			if(!reply.type.equals("dev_reply")){
				// 用户头像
				String avatar = SharedPreferencesTools.getUserAvatar(FeedbackActivity.this);
				int gender = SharedPreferencesTools.getUserGender(FeedbackActivity.this);
				holder.userAvatar.setImagePath(avatar, Tools.getDefaultUserAvatar(gender), 10000);
			}
			
			holder.content.setText(reply.content);
			// The time label shows on the first row, or when a reply is more than 600000 (10 * 60
			// * 1000) after the previous one. For example, replies at 0, 300000 and 1000000 show
			// labels on rows 0 and 2 only. The `position == 0` test comes first so `get(position -
			// 1)` is never reached for the first row.
			if (position == 0 || reply.created_at
					- mFeedbackConversation.getReplyList().get(position - 1).created_at > 10 * 60 * 1000) {
				holder.ctime.setVisibility(View.VISIBLE);
				holder.ctime.setText(Tools.formatTimeFriendly(FeedbackActivity.this, reply.created_at));
			} else {
				holder.ctime.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	/**
	 * Caches a row's child views so recycled rows skip `findViewById`. The `type` field records
	 * which reply style the row last received.
	 */
	private static class ViewHolder {
		private String type = "";

		private final TextView ctime;
		private final TextView content;
		private final ImageView devAvatar;
		private final UrlImageView userAvatar;

		private ViewHolder(View parent) {
			ctime = (TextView) parent
					.findViewById(R.id.item_feedback_reply_ctime);
			content = (TextView) parent
					.findViewById(R.id.item_feedback_reply_content);
			devAvatar = (ImageView) parent
					.findViewById(R.id.item_feedback_reply_dev_avatar);
			userAvatar = (UrlImageView) parent
					.findViewById(R.id.item_feedback_reply_user_avatar);
			parent.setTag(this);
		}
	}

	@Override
	public void onReceiveDevReply(List<Reply> list) {
		// Stops the pull indicator and jumps to the last row of the conversation.
		mPullToRefreshListView.onRefreshComplete();
		// The adapter counts straight from the conversation, so after `notifyDataSetChanged` the
		// index `getCount() - 1` points at the newest row.
		mFeedbackAdapter.notifyDataSetChanged();
		mFeedbackListView.setSelection(mFeedbackAdapter.getCount() - 1);
	}

	@Override
	public void onSendUserReply(List<Reply> list) {
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Passing this activity as the `SyncListener` routes the sync result to
		// `onReceiveDevReply`, which stops the pull indicator.
		mFeedbackConversation.sync(this);
	}
}
