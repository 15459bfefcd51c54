/*
 * Turns the request thread's start, success and failure signals into calls of the overridable
 * onStart, onSuccess and onFailure. A Handler is created only when the constructing thread has a
 * Looper. In that case sendMessage posts a message whose what picks the callback in dispatch;
 * otherwise dispatch runs at once on the calling thread.
 */
package com.bratalix.mobile.client;

import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.Message;

/**
 * Receives the outcome of an AsyncRequest. The callbacks run on the thread that created the
 * handler when it has a Looper (the UI thread for screens); a handler made on a plain thread
 * (ChatService's worker threads) gets them directly on the request's thread.
 */
public class ResponseHandler {
	private static final int START_MESSAGE = 0;
	private static final int SUCCESS_MESSAGE = 1;
	private static final int FAILURE_MESSAGE = 2;

	private Handler mHandler;

	public ResponseHandler() {
		// Looper.myLooper is null on a thread that never called Looper.prepare, and then mHandler
		// stays null.
		if (Looper.myLooper() != null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					dispatch(msg.what, msg.obj);
				}
			};
		}
	}

	public void onStart() {
	}

	public void onSuccess(Message message) {
	}

	public void onFailure(Throwable error) {
	}

	void sendStartMessage() {
		sendMessage(START_MESSAGE, null);
	}

	/**
	 * Nothing listens for the end of a request apart from its success or failure.
	 */
	void sendFinishMessage() {
	}

	void sendResponseMessage(Message response) {
		sendMessage(SUCCESS_MESSAGE, response);
	}

	void sendFailureMessage(Throwable error) {
		sendMessage(FAILURE_MESSAGE, error);
	}

	private void sendMessage(int what, Object obj) {
		if (mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(what, obj));
		} else {
			dispatch(what, obj);
		}
	}

	private void dispatch(int what, Object obj) {
		switch (what) {
		case START_MESSAGE:
			onStart();
			break;
		case SUCCESS_MESSAGE:
			// The casts rely on the senders pairing SUCCESS_MESSAGE with a Message and
			// FAILURE_MESSAGE with a Throwable.
			onSuccess((Message) obj);
			break;
		case FAILURE_MESSAGE:
			onFailure((Throwable) obj);
			break;
		default:
			break;
		}
	}
}
