/*
 * Hosts screens as tabs. A subclass builds its tabs through getTabHost in onCreate. After
 * creation, and again on each new intent, the group switches to the tab whose index the intent
 * carries.
 */
package com.bratalix.mobile.view;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

/**
 * An ActivityGroup whose content is a CTabHost: each tab shows an activity run by the group's
 * LocalActivityManager. The "tab_index" extra of the starting intent picks the tab shown.
 */
public class CTabActivity extends ActivityGroup {
	private CTabHost mTabHost;

	/**
	 * The first call builds the host and makes it the content view; later calls return the same
	 * host.
	 */
	public CTabHost getTabHost() {
		if (mTabHost == null) {
			mTabHost = new CTabHost(this, getLocalActivityManager());
			setContentView(mTabHost);
		}
		return mTabHost;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The subclass has added its tabs in onCreate by now.
		super.onPostCreate(savedInstanceState);
		showRequestedTab(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showRequestedTab(intent);
	}

	private void showRequestedTab(Intent intent) {
		// The default -1 means no tab was requested, so the tab already shown stays; setCurrentTab
		// ignores an index past the last tab.
		int index = intent.getIntExtra("tab_index", -1);
		if (index >= 0) {
			getTabHost().setCurrentTab(index);
		}
	}
}
