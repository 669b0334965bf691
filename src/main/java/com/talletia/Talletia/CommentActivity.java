/*
 * Lets the user write a comment on a track, optionally as a reply to another user, and sends it
 * with a CommentRequest. The track and reply target come from the launching intent, and on success
 * the returned comment list and count go back to the caller through setResult. EmojiTextWatcher
 * converts typed text into emoji as it is entered.
 */
package com.talletia.Talletia;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.model.CommentListModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.CommentRequest;
import com.talletia.tools.EmojiTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

public class CommentActivity extends BaseActivity implements NetworkClient, View.OnClickListener {
	
	private static final int NETWORK_REQUEST_ADD_COMMENT = 0; // 添加评论请求
	
	private EmojiTools mEmojiTools;				// 表情工具
	
	private long mTrackId;
	private int mReplyUId;
	private String mReplyUsername;
	
	private EditText mContentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);

		initData();
		initView();
	}
	
	private void initData() {
		Intent intent = getIntent();
		// -1 and 0 are the defaults when the caller passes no track or reply target; a reply uid
		// of 0 means a plain comment.
		mTrackId = intent.getLongExtra("track_id", -1);
		mReplyUId = intent.getIntExtra("reply_uid", 0);
		mReplyUsername = intent.getStringExtra("reply_username");
		
		mEmojiTools = EmojiTools.getInstance(this);
	}
	
	private void initView() {
		findViewById(R.id.activity_add_comment_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_add_comment_commit_btn).setOnClickListener(this);
		// A non-zero reply uid swaps the title for an "@username" label.
		if (mReplyUId != 0) {
			TextView tv = (TextView) findViewById(R.id.activity_add_comment_at_username);
			tv.setVisibility(View.VISIBLE);
			tv.setText("@" + mReplyUsername);
			findViewById(R.id.activity_add_comment_title).setVisibility(View.GONE);
		} else {
			findViewById(R.id.activity_add_comment_title).setVisibility(View.VISIBLE);
		}
		
		// 表情
		mContentEdit = (EditText) findViewById(R.id.activity_add_comment_content);
		mContentEdit.addTextChangedListener(new EmojiTextWatcher());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_add_comment_back_btn:
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			finish();
			break;
			
		case R.id.activity_add_comment_commit_btn:
			// Content is trimmed first, so text made only of whitespace counts as empty and is not
			// sent.
			String content = mContentEdit.getText().toString().trim();
			if (content.length() == 0) {
				InputMethodManager mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				Toast.makeText(CommentActivity.this, R.string.comment_empty,Toast.LENGTH_SHORT).show();
			} else {
				addCommentByNetwork(content);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void postResult(int requestCode, int error, Object result) {
		// The progress dialog shown in addCommentByNetwork is dismissed on both success and error.
		dismissProgressDialog();
		if (error == 0) {
			CommentListModel m = (CommentListModel) result;
			Toast.makeText(CommentActivity.this, R.string.comment_success, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			// The caller receives the server's comment list and total count, so it can refresh
			// without another request.
			intent.putParcelableArrayListExtra("comments", m.list);
			intent.putExtra("count", m.count);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			showError(error);
		}
	}
	
	private void addCommentByNetwork(String content) {
		boolean availableNetwork = Tools.getConnectNetState(this);
		// Without a connection only a toast is shown; otherwise the request carries the stored
		// token, the track, the reply uid and the content.
		if (availableNetwork) {
			showProgressDialog(R.string.sending_request);
			CommentRequest request = new CommentRequest(this, NETWORK_REQUEST_ADD_COMMENT);
			String token = SharedPreferencesTools.getToken(this);
			request.setToken(token, null);
			request.setData(mTrackId, mReplyUId, content);
			request.execute();
			setNetworkRequest(request);
		} else {
			Toast.makeText(CommentActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
	
	private class EmojiTextWatcher implements TextWatcher {
		
		/**
		 * Set while afterTextChanged replaces text, because that replace fires the watcher again;
		 * the nested callbacks then skip parsing and do not replace a second time.
		 */
		private boolean mEmojiEdit = false;
		private CharSequence mEmojiString;
		private int mEmojiStart = -1;
		private int mEmojiCount;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each insertion of one or more characters is parsed; if the parser returns a result,
			// its range is kept for afterTextChanged, otherwise the pending state is cleared.
			if (count > 0 && !mEmojiEdit) { // 连续输入或者增加表情
				mEmojiString = mEmojiTools.parse(CommentActivity.this, s.subSequence(start, start + count));
				if (mEmojiString != null) { // 表情
					mEmojiStart = start;
					mEmojiCount = count;
					return;
				}
			}
			
			mEmojiString = null;
			mEmojiCount = 0;
			mEmojiStart = -1;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mEmojiString != null && mEmojiCount > 0 && !mEmojiEdit) {
				mEmojiEdit = true;
				// The inserted characters are swapped for the parsed sequence; for example, 3
				// characters typed at offset 4 replace offsets 4 to 7.
				s.replace(mEmojiStart, mEmojiStart + mEmojiCount, mEmojiString);
				mEmojiEdit = false;
			}
		}
	}
}
