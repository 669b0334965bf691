/*
 * Supplies a new blank View for every tab a TabHost asks for, built from the context given at
 * construction; the tag is not used.
 */
package com.talletia.view;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab an empty view; the tab's real content is a fragment.
 */
public class DummyTabFactory implements TabHost.TabContentFactory {

	private final Context mContext;

	public DummyTabFactory(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		return new View(mContext);
	}
}
