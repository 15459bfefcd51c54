/*
 * Registers one receiver for three SysConstants actions and passes each received action string to
 * the subclass's update, which has to tell the actions apart. Registration in onCreate is paired
 * with unregistration in onDestroy.
 */
package com.bratalix.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bratalix.mobile.util.SysConstants;

/**
 * A screen that refreshes on the app's message and notice broadcasts. The receiver lives from
 * onCreate to onDestroy, so tab children hear them while another tab is in front.
 */
public abstract class BaseReceiverActivity extends BaseActivity {

	/**
	 * Registered without a Handler, so onReceive runs on the main thread and update may touch
	 * views.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			update(intent.getAction());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(SysConstants.ACTION_MESSAGE_NOTICE);
		filter.addAction(SysConstants.ACTION_NOTICES_UPDATE);
		filter.addAction(SysConstants.ACTION_NOTICES_FINISH);
		registerReceiver(mUpdateReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, which keeps it paired with the registration made
		// after super.onCreate.
		unregisterReceiver(mUpdateReceiver);
		super.onDestroy();
	}

	protected abstract void update(String action);
}
