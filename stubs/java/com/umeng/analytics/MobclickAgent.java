/*
 * Plain no-op stand-in for the Umeng analytics service (com.umeng.analytics.MobclickAgent, not served
 * by any registry, and an outside statistics service that is not rebuilt). The app's event and
 * page-time calls are accepted and dropped.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
