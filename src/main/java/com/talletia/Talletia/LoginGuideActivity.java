/*
 * Hosts the login guide fragment under the tag "guide" in activity_login_root. Back presses and
 * activity results go to that fragment. The fragments swapped into the same container on top of
 * it, and the result they set, are their own business.
 */
package com.talletia.Talletia;

import android.content.Intent;
import android.os.Bundle;

import com.talletia.fragment.LoginGuideFragment;

/**
 * Hosts the login guide; the login, reset and privacy pages replace it in the same container.
 * The fragments set the result.
 */
public class LoginGuideActivity extends BaseActivity {

	private LoginGuideFragment mGuideFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_guide);
		if (savedInstanceState == null) {
			mGuideFragment = new LoginGuideFragment();
			// The guide receives the launching intent's extras as its arguments.
			mGuideFragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(R.id.activity_login_root, mGuideFragment, "guide").commit();
		} else {
			// After a recreation the FragmentManager has already restored the guide, so it is
			// looked up by tag rather than added a second time.
			mGuideFragment = (LoginGuideFragment) getFragmentManager().findFragmentByTag("guide");
		}
	}

	@Override
	public void onBackPressed() {
		// A page on top (the privacy page) closes first; the guide answers only with none on top.
		if (getFragmentManager().popBackStackImmediate()) {
			return;
		}
		// An invisible guide is skipped, so the default back handling then finishes the activity.
		if (!mGuideFragment.isVisible() || !mGuideFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded, whatever its request code, so results started by the
		// guide's authorization flow come back to it.
		mGuideFragment.authorizeCallBack(requestCode, resultCode, data);
	}
}
