/*
 * Update flow for the screens, delegating the network and file work to an AppUpdateService
 * instance. appUpdate first forgets a recorded download that has ended, then fetches and parses
 * the server's JSON. download turns the update URL into a file name and either returns an APK
 * already on disk or starts a DownloadManager download and records its id. The static methods
 * forward to AppUpdateService for the install and the version name.
 */
package com.bratalix.mobile.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.andruby.logutils.FLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Update check, download and install for the screens, done by AppUpdateService's code: the update
 * URL and query, the DownloadManager download and the signature-checked install. The answer is
 * cached in PreManager's update json, the running download in its download id (-1 = none).
 */
public class AppUpdate {
	private static final String LOG_TAG = AppUpdate.class.getSimpleName();
	private Context mContext;
	/**
	 * Holds the DownloadManager, the last download id and the last found file, shared between the
	 * calls below.
	 */
	private AppUpdateService mService = new AppUpdateService();

	public AppUpdate(Context context) {
		// The application context is kept, so a held AppUpdate does not keep an activity alive.
		mContext = context.getApplicationContext();
		mService.downManager = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Asks the update server; null when it gives no answer. A recorded download that no longer
	 * runs (finished, failed or removed) is forgotten here.
	 */
	public UpdateInfo appUpdate(Context context) {
		long downId = PreManager.instance(context).getDownloadId();
		if (downId != -1) {
			Cursor c = mService.downManager.query(new DownloadManager.Query()
					.setFilterById(downId));
			// Starting from FAILED makes a download missing from DownloadManager count as ended,
			// so its id is cleared.
			int status = DownloadManager.STATUS_FAILED;
			if (c != null) {
				if (c.moveToFirst()) {
					status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				}
				c.close();
			}
			// Pending, running or paused downloads keep their id, so a second download is not
			// started.
			if (status == DownloadManager.STATUS_SUCCESSFUL
					|| status == DownloadManager.STATUS_FAILED) {
				PreManager.instance(context).setDownloadId(-1);
			}
		}
		try {
			String json = AppUpdateService.appUpdateResult(context);
			if (json == null) {
				return null;
			}
			// Parsed before caching, so an answer that is not JSON never replaces the cached one.
			UpdateInfo info = new UpdateInfo(new JSONObject(json));
			PreManager.instance(context).setUpdateJson(json);
			return info;
		} catch (Exception e) {
			FLog.e(LOG_TAG, e, "appUpdate");
			return null;
		}
	}

	/**
	 * Returns the APK when it is already downloaded; otherwise starts the download into the
	 * public Downloads folder and returns null.
	 */
	public File download(UpdateInfo info) throws UnsupportedEncodingException {
		// The file title is the URL's last segment, decoded; e.g. ".../app%20v2.apk" gives "app
		// v2.apk".
		String title = URLDecoder.decode(
				info.updateUrl.substring(info.updateUrl.lastIndexOf("/") + 1), "utf-8");
		// Cleared first, so a file found by an earlier call is never returned for this one.
		mService.existFile = null;
		if (mService.isDownLoad(title)) {
			PreManager.instance(mContext).setDownloadId(-1);
			return mService.existFile;
		}
		mService.downApk(info.updateUrl, title, info.updateMsg);
		// downApk leaves the new id in mService.downId, and it is recorded for the next appUpdate
		// check.
		PreManager.instance(mContext).setDownloadId(mService.downId);
		return null;
	}

	public static void setupApk(Context context, File file) {
		AppUpdateService.setupApk(context, file);
	}

	public static String getVersionName(Context context) {
		return AppUpdateService.getVersionName(context);
	}

	/**
	 * The update server's answer. showMsg is the dialog text, updateMsg its title, versionCode
	 * the version name of the offered build.
	 */
	public static class UpdateInfo {
		public boolean mustUpdate;
		public boolean isUpdate;
		public boolean showAtMain;
		public String updateMsg;
		public String showMsg;
		public String updateUrl;
		public String versionCode;

		public UpdateInfo(JSONObject jsonObject) {
			// Missing keys read as false or "" through org.json's opt methods, never as an
			// exception.
			mustUpdate = jsonObject.optBoolean("mustUpdate");
			isUpdate = jsonObject.optBoolean("isUpdate");
			showAtMain = jsonObject.optBoolean("showAtMain");
			updateMsg = jsonObject.optString("updateMsg");
			showMsg = jsonObject.optString("showMsg");
			updateUrl = jsonObject.optString("updateUrl");
			versionCode = jsonObject.optString("versionCode");
		}
	}
}
