/*
 * Bike menu with two rows that each open their own screen, plus a title bar back button that
 * closes the menu.
 */
package com.talletia.Talletia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The bike menu: the bike's real-time location and its track of a day.
 */
public class BikeSettingActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bike_setting);
		setTitle(R.string.title_bike_setting);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_bike_setting_real_location).setOnClickListener(this);
		findViewById(R.id.activity_bike_setting_date_track).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_bike_setting_real_location:
			startActivity(new Intent(this, BikeRealTimeLocationActivity.class));
			break;
		case R.id.activity_bike_setting_date_track:
			startActivity(new Intent(this, BikeTrackActivity.class));
			break;
		// The back button is the only other view wired to this listener, so it is the only click
		// that reaches this branch.
		default:
			finish();
			break;
		}
	}
}
