/*
 * Replacement for the callback of the Qiniu upload SDK (com.qiniu.auth.JSONObjectRet, not served by
 * any registry). IO.putFile calls it on the main thread: progress, then the server's JSON reply or
 * the failure, whose cause is the real error.
 */
package com.qiniu.auth;

import org.json.JSONObject;

public abstract class JSONObjectRet {

	public abstract void onProcess(long current, long total);

	public abstract void onSuccess(JSONObject obj);

	public abstract void onFailure(Exception ex);
}
