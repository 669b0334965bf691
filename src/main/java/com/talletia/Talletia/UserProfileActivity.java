/*
 * Shows a user's profile (avatar, gender icon, name) from the UserInfoModel passed in the
 * "userinfo" extra, plus three tabs whose content is a fragment swapped into a separate container.
 * Each tab tag maps to a fragment class name, and onTabChanged instantiates that class with the
 * profile's uid and replaces the container's content. The settings button appears only when the
 * profile belongs to the logged-in user, and it opens UserSettingActivity for a result. On
 * RESULT_OK the header is redrawn from the user info stored in shared preferences, not from the
 * returned intent.
 */
package com.talletia.Talletia;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.talletia.fragment.AchievementFragment;
import com.talletia.fragment.FavoriteFragment;
import com.talletia.fragment.UserRecordFragment;
import com.talletia.model.UserInfoModel;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.DummyTabFactory;
import com.talletia.view.UrlImageView;

import java.util.HashMap;

/**
 * 用户信息界面
 * 
 */
public class UserProfileActivity extends Activity implements View.OnClickListener,
		TabHost.OnTabChangeListener {

	private static final String TAB_RECORD = "record";
	private static final String TAB_FAVORITE = "favorite";
	private static final String TAB_ACHIEVEMENT = "achievement";

	private TabHost mTabHost;
	/**
	 * Set from the launching intent and replaced after a successful edit. Every view setter and
	 * onTabChanged read its fields directly, so the "userinfo" extra must be present before
	 * onCreate runs initView.
	 */
	public UserInfoModel mUserinfo;
	/**
	 * Maps tab tag to fragment class name. It is filled before any tab is added, so onTabChanged
	 * can resolve every tag it receives.
	 */
	private HashMap<String, String> mTabFragments = new HashMap<String, String>();
	private static final int REQUEST_CODE_EDIT_PROFILE = 0;
	private UrlImageView mPhotoView;
	private ImageView mGenderView;
	private TextView mUsernameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// set our MainScreen view.
		setContentView(R.layout.activity_user_profile);
		// The same "userinfo" key is used when onClick passes the profile to UserSettingActivity,
		// and that activity reads it back under this key.
		mUserinfo = getIntent().getParcelableExtra("userinfo");
		initView();
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.content_title);
		title.setText(R.string.activity_user_profile_title);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);

		mPhotoView = (UrlImageView) findViewById(R.id.activity_user_profile_photo);
		mPhotoView.setImagePath(mUserinfo.avatar_url,
				Tools.getDefaultUserAvatar(mUserinfo.gender), 40 * 1000);

		mGenderView = (ImageView) findViewById(R.id.activity_user_profile_gender);
		// Gender 2 selects the female icon; every other value, including 0 or any unknown code,
		// shows the male icon.
		if (mUserinfo.gender == 2) {
			mGenderView.setImageResource(R.drawable.ico_profile_gender_female);
		} else {
			mGenderView.setImageResource(R.drawable.ico_profile_gender_male);
		}

		mUsernameView = (TextView) findViewById(R.id.activity_user_profile_name);
		mUsernameView.setText(mUserinfo.name);
		ImageButton setting = (ImageButton) findViewById(R.id.activity_user_profile_setting);
		setting.setOnClickListener(this);
		int uid = SharedPreferencesTools.getMyUid(this);
		// Compares the uid stored for the current login with the profile's uid. On one's own
		// profile the button is visible; on anyone else's it is GONE, so it takes no space.
		if(uid == mUserinfo.uid){
			setting.setVisibility(View.VISIBLE);
		}else{
			setting.setVisibility(View.GONE);
		}

		mTabHost = (TabHost) findViewById(R.id.activity_user_profile_tabhost);
		mTabHost.setup();
		mTabFragments.put(TAB_RECORD, UserRecordFragment.class.getName());
		mTabFragments.put(TAB_FAVORITE, FavoriteFragment.class.getName());
		mTabFragments.put(TAB_ACHIEVEMENT, AchievementFragment.class.getName());

		// Registered before any addTab, so tab selections made while the tabs are being built
		// already reach onTabChanged.
		mTabHost.setOnTabChangedListener(this);

		TextView text = (TextView) getLayoutInflater().inflate(
				R.layout.layout_profile_tab, null);
		text.setText(R.string.tab_user_record);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_RECORD)
				.setIndicator(text)
				.setContent(new DummyTabFactory(this)));

		text = (TextView) getLayoutInflater().inflate(
				R.layout.layout_profile_tab, null);
		text.setText(R.string.tab_favorite);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_FAVORITE)
				.setIndicator(text)
				.setContent(new DummyTabFactory(this)));

		text = (TextView) getLayoutInflater().inflate(
				R.layout.layout_profile_tab, null);
		text.setText(R.string.tab_user_achievement);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ACHIEVEMENT)
				.setIndicator(text)
				.setContent(new DummyTabFactory(this)));

		mTabHost.setCurrentTabByTag(TAB_RECORD);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_user_profile_setting:
			Intent intent = new Intent(this, UserSettingActivity.class);
			intent.putExtra("userinfo", mUserinfo);
			startActivityForResult(intent, REQUEST_CODE_EDIT_PROFILE);
			break;

		case R.id.content_title_back_btn:
			finish();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_EDIT_PROFILE
				&& resultCode == Activity.RESULT_OK) {
			// Reads the saved user info and ignores data, because UserSettingActivity writes the
			// edited profile to shared preferences before it sets RESULT_OK.
			mUserinfo = SharedPreferencesTools.loadUserInfo(this);
			mPhotoView.setImagePath(mUserinfo.avatar_url,
					Tools.getDefaultUserAvatar(mUserinfo.gender), 40 * 1000);
			mUsernameView.setText(mUserinfo.name);
			if (mUserinfo.gender == 2) {
				mGenderView
						.setImageResource(R.drawable.ico_profile_gender_female);
			} else {
				mGenderView
						.setImageResource(R.drawable.ico_profile_gender_male);
			}
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		Bundle bundle = new Bundle();
		bundle.putInt("uid", mUserinfo.uid);
		// The fragment receives the uid under "uid", so each tab loads data for the viewed user,
		// who need not be the logged-in one. Because replace drops the previous fragment, only one
		// tab fragment sits in the container at a time.
		Fragment fragment = Fragment.instantiate(this, mTabFragments.get(tabId),
				bundle);
		getFragmentManager().beginTransaction()
				.replace(R.id.activity_user_profile_real_content, fragment)
				.commit();
	}

}
