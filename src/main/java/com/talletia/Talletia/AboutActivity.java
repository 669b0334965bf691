/*
 * Shows the about page, whose only control is the title bar's back button, which closes the
 * screen.
 */
package com.talletia.Talletia;

import android.os.Bundle;
import android.view.View;

/**
 * The about page.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(R.string.title_about);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is wired to this listener, so any click closes the page.
		finish();
	}
}
