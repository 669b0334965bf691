/*
 * Shows four switches, one per kind of phone notification, each loaded from its stored flag in
 * SharedPreferencesTools. Each flip writes that flag back straight away. The switch view's id
 * selects which setter runs.
 */
package com.talletia.Talletia;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.talletia.tools.SharedPreferencesTools;

/**
 * Chooses which phone notifications are forwarded to the watch: incoming calls, QQ, WeChat and
 * other apps.
 */
public class WatchMessageActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_message);
		// initView runs after setContentView, because every findViewById it makes depends on the
		// inflated layout.
		initView();
	}

	private void initView() {
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		setTitle(R.string.watch_setting_message);

		initToggle(R.id.activity_watch_msg_tel, SharedPreferencesTools.getTelMessageEnable(this));
		initToggle(R.id.activity_watch_msg_qq, SharedPreferencesTools.getQQMessageEnable(this));
		initToggle(R.id.activity_watch_msg_wechat, SharedPreferencesTools.getWechatMessageEnable(this));
		initToggle(R.id.activity_watch_msg_other, SharedPreferencesTools.getOtherMessageEnable(this));
	}

	private void initToggle(int id, boolean enable) {
		CompoundButton toggle = (CompoundButton) findViewById(id);
		// The stored state is set before the listener is attached, so loading the screen does not
		// write each value back.
		toggle.setChecked(enable);
		toggle.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each switch id maps to its own setter; an id not listed here is not stored.
		switch (buttonView.getId()) {
		case R.id.activity_watch_msg_tel:
			SharedPreferencesTools.setTelMessageEnable(this, isChecked);
			break;
		case R.id.activity_watch_msg_qq:
			SharedPreferencesTools.setQQMessageEnable(this, isChecked);
			break;
		case R.id.activity_watch_msg_wechat:
			SharedPreferencesTools.setWechatMessageEnable(this, isChecked);
			break;
		case R.id.activity_watch_msg_other:
			SharedPreferencesTools.setOtherMessageEnable(this, isChecked);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button is wired to this listener; the id check keeps any other view from
		// closing the screen.
		if (v.getId() == R.id.content_title_back_btn) {
			finish();
		}
	}
}
