/*
 * Plain stand-in for the Umeng push service (com.umeng.message.PushAgent, not served by any
 * registry; an outside push service that is not rebuilt). Start, enable and disable do nothing:
 * the app's own ChatService brings the messages. The notification click handler is kept for the
 * clicks that the push service would deliver.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static PushAgent sInstance;
	private UmengNotificationClickHandler notificationClickHandler;

	public static synchronized PushAgent getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushAgent();
		}
		return sInstance;
	}

	public void onAppStart() {
	}

	public void enable() {
	}

	public void disable() {
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		notificationClickHandler = handler;
	}
}
