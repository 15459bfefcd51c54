/*
 * Plain holder for RpcController state: it records a failure reason and a cancel flag, keeps one
 * cancel callback, and reset clears all of them. Nothing here performs a cancellation or invokes
 * the callback.
 */
package com.bratalix.mobile.client;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

public class OioRpcController implements RpcController {

	private String reason;
	private boolean failed;
	private boolean canceled;
	private RpcCallback<Object> callback;

	@Override
	public String errorText() {
		return reason;
	}

	@Override
	public boolean failed() {
		return failed;
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void notifyOnCancel(RpcCallback<Object> callback) {
		this.callback = callback;
	}

	@Override
	public void reset() {
		reason = null;
		failed = false;
		canceled = false;
		callback = null;

	}

	@Override
	public void setFailed(String reason) {
		this.reason = reason;
		failed = true;
	}

	@Override
	public void startCancel() {
		canceled = true;
	}

}
