/*
 * Stand-in for the Umeng push click handler (com.umeng.message.UmengNotificationClickHandler, not
 * served by any registry; the push service is not rebuilt, so nothing delivers clicks to it).
 * Subclasses override the two actions; launchApp opens the app's launcher screen.
 */
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

	public void dealWithCustomAction(Context context, UMessage msg) {
	}

	public void launchApp(Context context, UMessage msg) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
