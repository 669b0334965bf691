/*
 * Builds the home screen: a sliding menu sits behind a content area showing one page fragment at a
 * time. Three resource arrays give each menu row its title, tag and icon, and each row also has a
 * count badge, all indexed by list position. Tapping a row calls showPage, which replaces the
 * fragment in activity_main_root, or opens the feedback screen. The user header is reloaded from
 * shared preferences on login, profile and avatar broadcasts, and after settings returns OK. Each
 * resume asks the server for the unread message count and puts it on the "message" row.
 */
package com.talletia.Talletia;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.fragment.MainFragment;
import com.talletia.fragment.MessageFragment;
import com.talletia.fragment.MyRecordFragment;
import com.talletia.fragment.StationFragment;
import com.talletia.model.UserInfoModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.GetUnreadMessageCountRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;
import com.talletia.view.slidingmenu.SlidingMenu;
import com.talletia.view.slidingmenu.app.SlidingActivityBase;

import java.util.Arrays;

/**
 * The home screen: a sliding menu behind the page of the chosen menu item. Each page is a
 * fragment in the activity's FragmentManager under the tag the menu gives it.
 */
public class MainActivity extends BaseActivity implements SlidingActivityBase,
		AdapterView.OnItemClickListener, View.OnClickListener, NetworkClient {

	/**
	 * True from this activity's onCreate until its onDestroy. It is static, so other code can
	 * check it without holding a reference.
	 */
	public static boolean sRunning;

	private static final int REQUEST_CODE_SETTINGS = 1;

	private SlidingMenu mSlidingMenu;
	private String[] mMenuTitles;
	/**
	 * Tags indexed like mMenuTitles. getCount uses the titles, so the tag, icon and count arrays
	 * must be at least as long as it.
	 */
	private String[] mMenuTags;
	private int[] mMenuIcons;
	/**
	 * Badge numbers per row. Only the "message" row is ever set from the server; all rows go back
	 * to 0 on a logout.
	 */
	private int[] mMenuCounts;
	private BaseAdapter mMenuAdapter;
	/**
	 * Tag of the page now shown. It stays null until the first showPage, and it is kept across
	 * recreation through the "tag" entry of the saved state.
	 */
	private String mCurrentTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sRunning = true;

		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setBehindOffsetRes(R.dimen.main_menu_behind_offset);
		// The inflated content layout is passed with attachToRoot false and handed to the menu,
		// which owns where it goes.
		mSlidingMenu.setContent(getLayoutInflater().inflate(R.layout.activity_main, mSlidingMenu, false));
		setContentView(mSlidingMenu);
		// This must come after setContentView and after mSlidingMenu is created, because the
		// override below passes the view straight to mSlidingMenu.
		setBehindContentView(R.layout.layout_main_behind);

		mMenuTitles = getResources().getStringArray(R.array.main_menu_title_array);
		mMenuTags = getResources().getStringArray(R.array.main_menu_tag_array);
		TypedArray icons = getResources().obtainTypedArray(R.array.main_menu_icon_array);
		mMenuIcons = new int[icons.length()];
		for (int i = 0; i < mMenuIcons.length; i++) {
			mMenuIcons[i] = icons.getResourceId(i, 0);
		}
		// The TypedArray is recycled once its ids have been copied into mMenuIcons.
		icons.recycle();
		mMenuCounts = new int[mMenuTags.length];

		ListView menu = (ListView) findViewById(R.id.activity_main_menu);
		mMenuAdapter = new MenuAdapter();
		menu.setAdapter(mMenuAdapter);
		menu.setOnItemClickListener(this);
		findViewById(R.id.activity_main_user_profile_layout).setOnClickListener(this);
		findViewById(R.id.activity_main_settings).setOnClickListener(this);
		// This has to run after mMenuAdapter is created, because the logged-out branch of
		// updateUserInfo calls notifyDataSetChanged on it.
		updateUserInfo();
		IntentFilter filter = new IntentFilter("Talletia.Action.Login");
		filter.addAction("Talletia.Action.User.Profile.Change");
		filter.addAction("Talletia.Action.User.Avatar.Change");
		registerReceiver(mUserReceiver, filter);

		// On recreation the FragmentManager restores the shown fragment itself. Only the tag is
		// brought back, so that selecting the same row again is still ignored.
		if (savedInstanceState == null) {
			showPage(mMenuTags[0]);
		} else {
			mCurrentTag = savedInstanceState.getString("tag");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The unread count of the message page, asked for each time the screen shows.
		if (SharedPreferencesTools.getMyUid(this) != -1) {
			GetUnreadMessageCountRequest request = new GetUnreadMessageCountRequest(this, 0);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			request.execute();
		}
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object data) {
		// resultCode 0 is the success case, and data is the count as a string. For example, "3"
		// shows a badge of 3 on the message row.
		if (resultCode == 0) {
			mMenuCounts[Arrays.asList(mMenuTags).indexOf("message")] = Integer.parseInt((String) data);
			mMenuAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tag", mCurrentTag);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sRunning = false;
		// Pairs with the registerReceiver in onCreate.
		unregisterReceiver(mUserReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return from settings reloads the header; cancelled settings leave it as
		// is.
		if (requestCode == REQUEST_CODE_SETTINGS && resultCode == RESULT_OK) {
			updateUserInfo();
		}
	}

	/**
	 * Refreshes the user header when someone logs in or changes the profile or avatar.
	 */
	private BroadcastReceiver mUserReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUserInfo();
		}
	};

	@Override
	public void onBackPressed() {
		// With the menu open, back only slides it shut; it takes a second back press to leave.
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * @return the fragment of a menu tag, or null for a tag that is no page
	 */
	private Fragment newPage(String tag) {
		// Tags come from main_menu_tag_array. Tags without a page here, such as "feedback", get
		// null.
		if (tag.equals("trip")) {
			return new MainFragment();
		} else if (tag.equals("record")) {
			return new MyRecordFragment();
		} else if (tag.equals("message")) {
			return new MessageFragment();
		} else if (tag.equals("station")) {
			return new StationFragment();
		}
		return null;
	}

	/**
	 * Shows the page of a menu tag in place of the current one; a tag that is no page opens its
	 * screen.
	 */
	private void showPage(String tag) {
		// Choosing the page that is already shown does nothing, so its fragment is not rebuilt.
		if (tag.equals(mCurrentTag)) {
			return;
		}
		Fragment page = newPage(tag);
		if (page != null) {
			// The fragment is added under its tag so it can be found by tag later.
			// notifyDataSetChanged then moves the selection highlight to the new row.
			getFragmentManager().beginTransaction().replace(R.id.activity_main_root, page, tag).commit();
			mCurrentTag = tag;
			mMenuAdapter.notifyDataSetChanged();
		} else if ("feedback".equals(tag)) {
			startActivity(new Intent(this, FeedbackActivity.class));
		}
	}

	private void updateUserInfo() {
		UserInfoModel user = SharedPreferencesTools.loadUserInfo(this);
		UrlImageView photo = (UrlImageView) findViewById(R.id.activity_main_user_photo);
		TextView name = (TextView) findViewById(R.id.activity_main_user_fullname);
		// A uid of -1 is the logged-out state.
		if (user.uid == -1) {
			photo.setImagePath(null, R.drawable.ico_default_photo_male, 10000);
			name.setText(R.string.not_login);
			// Nobody's messages are unread after a log-out.
			Arrays.fill(mMenuCounts, 0);
			mMenuAdapter.notifyDataSetChanged();
		} else {
			// Without an avatar URL the image falls back to the default avatar for the user's
			// gender.
			photo.setImagePath(user.avatar_url, Tools.getDefaultUserAvatar(user.gender), 10000);
			name.setText(user.name);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position indexes mMenuTags. The menu then slides shut to show the chosen page.
		showPage(mMenuTags[position]);
		showContent();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_main_user_profile_layout:
			// A logged-out user is sent to the login guide. A logged-in user opens their profile
			// with the stored user info as the "userinfo" extra.
			if (SharedPreferencesTools.getMyUid(this) == -1) {
				startActivity(new Intent(this, LoginGuideActivity.class));
			} else {
				Intent intent = new Intent(this, UserProfileActivity.class);
				intent.putExtra("userinfo", SharedPreferencesTools.loadUserInfo(this));
				startActivity(intent);
			}
			break;
		case R.id.activity_main_settings:
			// Started for a result so that onActivityResult can refresh the header afterwards.
			startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_CODE_SETTINGS);
			break;
		}
	}

	@Override
	public void setBehindContentView(int id) {
		// The behind view is inflated against mSlidingMenu for its layout params, then handed to
		// the menu.
		setBehindContentView(getLayoutInflater().inflate(id, mSlidingMenu, false));
	}

	@Override
	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
		view.setLayoutParams(params);
		mSlidingMenu.setMenu(view);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	@Override
	public void showSecondaryMenu() {
		// There is only one menu, so the secondary menu call shows that same menu.
		mSlidingMenu.showMenu();
	}

	@Override
	public void setSlidingActionBarEnabled(boolean b) {
	}

	private class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mMenuTitles.length;
		}

		@Override
		public Object getItem(int position) {
			return mMenuTags[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; every field is set again below, so nothing from an earlier
			// position remains.
			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.item_main_behind_menu, parent, false);
			}
			((ImageView) convertView.findViewById(R.id.item_main_behind_menu_icon))
					.setImageResource(mMenuIcons[position]);
			((TextView) convertView.findViewById(R.id.item_main_behind_menu_content))
					.setText(mMenuTitles[position]);
			// The selected state marks the row of the page that is currently shown.
			convertView.setSelected(mMenuTags[position].equals(mCurrentTag));
			TextView count = (TextView) convertView.findViewById(R.id.item_main_behind_menu_count);
			count.setText(String.valueOf(mMenuCounts[position]));
			// The badge is hidden at zero. For example, a count of 0 leaves the text at "0" but
			// shows nothing.
			count.setVisibility(mMenuCounts[position] > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
