/*
 * Checks an update endpoint for a newer build of this app and, when one is offered, either reuses
 * a finished download of it or fetches it through the system DownloadManager, then offers to
 * install it. onStartCommand starts a worker thread that queries the server, parses the JSON into
 * UpdateInfo and picks between the existing file and a new download. The completion receiver,
 * registered in onCreate and removed in onDestroy, picks up the new file. Both paths post
 * UPDATE_DIALOG to installHandler, which shows the install dialog. The updateRunning flag is
 * shared by the thread, the receiver and the dialog buttons, and it stops repeated start commands
 * from launching overlapping checks.
 */
package com.bratalix.mobile.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.andruby.logutils.FLog;
import com.bratalix.mobile.BratalixConfig;
import com.bratalix.mobile.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateService extends Service {
	private static final String LOG_TAG = AppUpdateService.class
			.getSimpleName();
	/**
	 * Read once when the class loads; each request appends its own query parameters to it.
	 */
	private static String UPDATE_URL = BratalixConfig.getUpdateUrl();
	/**
	 * Milliseconds, used in the static block as both the connect timeout and the socket read
	 * timeout.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;
	/**
	 * Shared by every client that getHttpClient builds, so the settings below apply to all update
	 * requests.
	 */
	private static HttpParams params = new BasicHttpParams();
	private Context mContext;
	/**
	 * Set by the worker thread and read later on the main thread by installHandler and
	 * showUpdateDialog.
	 */
	private UpdateInfo updateInfo;
	private static final int UPDATE_DIALOG = 1000;
	/**
	 * Set for the length of a check and kept set while a download or the dialog is pending;
	 * onStartCommand starts no new check while it is true.
	 */
	private boolean updateRunning;
	// Package-visible so that AppUpdate runs isDownLoad and downApk on its own instance.
	DownloadManager downManager;
	/**
	 * Id returned by enqueue; the receiver ignores completion broadcasts that carry any other id.
	 */
	long downId;
	/**
	 * The package file to offer for install, set by isDownLoad or by the receiver.
	 */
	File existFile;

	static {
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);
		// Turns off Expect: 100-continue so the GET goes out without waiting for an interim reply.
		HttpProtocolParams.setUseExpectContinue(params, false);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		downManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		mContext = getBaseContext();
		// Registered here so that a download enqueued by downApk can reach downReceiver while the
		// service is alive.
		registerReceiver(downReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.w(LOG_TAG, "app update onStartCommand updateRunning:"
				+ updateRunning);
		if (!updateRunning)
			updateThread();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(downReceiver);
		super.onDestroy();
	}

	static DefaultHttpClient getHttpClient() throws UnknownHostException {
		// Builds a new client for each call, so no connection state carries over between checks.
		return new DefaultHttpClient(params);
	}

	public UpdateInfo appUpdate(Context context)
			throws ClientProtocolException, HttpResponseException,
			UnknownHostException, UnsupportedEncodingException, IOException,
			JSONException {
		String result = appUpdateResult(context);
		// A null text means the server did not answer 200; a body that is not valid JSON throws
		// JSONException instead.
		return result == null ? null : new UpdateInfo(new JSONObject(result));
	}

	// The update server's JSON text, or null unless it answers 200; AppUpdate caches it.
	static String appUpdateResult(Context context) throws ClientProtocolException,
			UnknownHostException, IOException {
		StringBuffer sb = new StringBuffer();
		sb.append(UPDATE_URL);
		// Example: with versionName 1.2, versionCode 12 and package p, the request is
		// UPDATE_URL?versionName=1.2&versionCode=12&app=p.
		sb.append("?versionName=").append(getVersionName(context));
		sb.append("&versionCode=").append(getVersionCode(context));
		sb.append("&app=").append(getPacakgeName(context));
		FLog.w(LOG_TAG, "appUpdate");
		HttpClient client = getHttpClient();
		String result = null;
		HttpGet httpGet = new HttpGet(sb.toString());
		HttpResponse response = client.execute(httpGet);
		// Any other status, or a null response, leaves result null.
		if (response != null && response.getStatusLine().getStatusCode() == 200) {
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
		}
		Log.w(LOG_TAG, "appUpdate result:" + result);
		return result;
	}

	private void updateThread() {
		new Thread() {
			@Override
			public void run() {
				// set once the install dialog or a download is under way; they clear updateRunning
				boolean pending = false;
				try {
					// Set before the network call so that a second start command during the
					// request does not start a second thread.
					updateRunning = true;
					updateInfo = appUpdate(mContext);
					FLog.w(LOG_TAG, "appUpdate updateInfo:" + updateInfo);
					if (updateInfo != null) {
						// With neither flag set nothing happens, and finally clears updateRunning
						// because pending is still false.
						if (updateInfo.mustUpdate || updateInfo.isUpdate) {
							// Cleared so that a file found by an earlier check cannot be offered
							// for this one.
							existFile = null;
							if (updateInfo.updateUrl != null) {
								// The title is the URL-decoded last path segment, e.g.
								// ".../app%20v2.apk" gives "app v2.apk"; a URL with no slash gives
								// the whole string, because -1 + 1 = 0. It serves as both download
								// title and file name, which lets isDownLoad find the download
								// later.
								String title = URLDecoder.decode(updateInfo.updateUrl
										.substring(updateInfo.updateUrl
												.lastIndexOf("/") + 1,
												updateInfo.updateUrl.length()),
										"utf-8");
								// A finished download is reused; the dialog goes through
								// installHandler so that it is built on the handler's thread, not
								// on this worker.
								if (isDownLoad(title)) {
									FLog.w("tag", "title==" + title
											+ " existFile=" + existFile);

									pending = true;
									installHandler.sendEmptyMessage(UPDATE_DIALOG);
								} else {
									downApk(updateInfo.updateUrl, title,
											updateInfo.updateMsg);
									// pending stays true, so updateRunning stays set until
									// downReceiver sees this download finish.
									pending = true;
								}
							}
						}
					} else {
						updateRunning = false;
					}
				} catch (HttpResponseException e) {
					FLog.e(LOG_TAG, e, "updateThread");
				} catch (ClientProtocolException e) {
					FLog.e(LOG_TAG, e, "updateThread");
				} catch (UnknownHostException e) {
					FLog.e(LOG_TAG, e, "updateThread");
				} catch (UnsupportedEncodingException e) {
					FLog.e(LOG_TAG, e, "updateThread");
				} catch (IOException e) {
					FLog.e(LOG_TAG, e, "updateThread");
				} catch (JSONException e) {
					FLog.e(LOG_TAG, e, "updateThread");
				} finally {
					// The flag is kept only when the dialog or a download will clear it later.
					if (!pending) {
						updateRunning = false;
					}
				}
			}
		}.start();
	}

	/**
	 * Created when the service is constructed, so its messages, and showUpdateDialog, run on that
	 * thread's looper.
	 */
	Handler installHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == (UPDATE_DIALOG)) {
				FLog.w(LOG_TAG, "show app existFile:" + existFile);
				if (updateInfo != null && existFile != null)
					showUpdateDialog(mContext, updateInfo.updateMsg, existFile);
			}
		}
	};

	// Looks for a finished download with the given title and checks that its file still exists
	@SuppressLint("NewApi")
	protected boolean isDownLoad(String title) {
		boolean isExist = false;

		DownloadManager.Query query = new DownloadManager.Query();

		// Only successful downloads are considered, so one that failed or is still running never
		// counts as existing.
		query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

		Cursor c = downManager.query(query);

		if (c != null) {

			// The first row whose title matches wins; break stops the scan there.
			while (c.moveToNext()) {

				if (title.equals(c.getString(c
						.getColumnIndex(DownloadManager.COLUMN_TITLE)))) {

					// From Honeycomb on, the path comes from the local-filename column; on older
					// versions it is rebuilt as the public Downloads directory plus the title,
					// which is where downApk saves the file.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						String downloadFileName = c.getString(c
								.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

						if (downloadFileName != null) {

							existFile = new File(downloadFileName);

						} else {

							// A matching row with no path returns false at once, and the rows
							// after it are not checked.
							c.close();
							return isExist;

						}

					} else {

						existFile = new File(Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
								+ "/" + title);
					}
					break;

				}

			}
			c.close();

			// existFile is null when no title matched; exists() also gives false for a file
			// deleted after the download.
			if (existFile != null) {

				isExist = existFile.exists();

			}

			return isExist;

		} else {
			return isExist;

		}
	}

	public static boolean isDownloadManagerAvailable(Context context) {
		try {
			// Returns true only on Gingerbread or later, when the downloads UI activity resolves;
			// any exception gives false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName("com.android.providers.downloads.ui",
						"com.android.providers.downloads.ui.DownloadList");
				List<ResolveInfo> list = context.getPackageManager()
						.queryIntentActivities(intent,
								PackageManager.MATCH_DEFAULT_ONLY);
				return list.size() > 0;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressLint("NewApi")
	public void downApk(String apkUrl, String fileName, String description)
			throws UnsupportedEncodingException {
		FLog.w(LOG_TAG, "appUpdate downApk");
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(apkUrl));
		// The title is the same as the file name, which is how isDownLoad matches this download
		// later.
		request.setTitle(fileName);
		request.setDescription(description);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		// Kept so that downReceiver reacts only to this download.
		downId = downManager.enqueue(request);
	}

	/**
	 * True only if the archive parses, has this app's package name and has the same set of
	 * signatures as the installed app; comparing sets ignores order and duplicates, and any
	 * missing data gives false.
	 */
	private static boolean isSignedLikeThisApp(Context context, File file) {
		PackageManager manager = context.getPackageManager();
		PackageInfo archive = manager.getPackageArchiveInfo(
				file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = manager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	static void setupApk(Context context, File file) {
		// Does nothing when the file is gone or the signature check fails, so the dialog's install
		// button then has no effect.
		if (file.exists() && isSignedLikeThisApp(context, file)) {
			Intent intentApk = new Intent(Intent.ACTION_VIEW);
			intentApk.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentApk.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intentApk);
		}
	}

	private BroadcastReceiver downReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				long localId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				// Completions of other downloads, including those from other apps, are ignored.
				if (localId == downId) {
					FLog.w(LOG_TAG, "appUpdate finished downId:" + downId
							+ " localId:" + localId);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downId);
					Cursor c = downManager.query(query);
					if (null != c) {
						if (c.moveToFirst()) {
							// Cleared once the row is found, whether the download succeeded or
							// failed, so a later start can check again.
							updateRunning = false;

							int columnIndex = c
									.getColumnIndex(DownloadManager.COLUMN_STATUS);
							// A failed download shows no dialog.
							if (DownloadManager.STATUS_SUCCESSFUL == c
									.getInt(columnIndex)) {

								// The path is resolved the same way as in isDownLoad: from the
								// local-filename column from Honeycomb on, otherwise from the
								// Downloads directory plus the title.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

									existFile = new File(
											c.getString(c
													.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));

								} else {

									existFile = new File(
											Environment
													.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
													+ "/"
													+ c.getString(c
															.getColumnIndex(DownloadManager.COLUMN_TITLE)));
								}
								installHandler
										.sendEmptyMessage(UPDATE_DIALOG);
							}
						}
						c.close();
					}

				}
			}
		}
	};

	private void showUpdateDialog(Context context, String msg,
			final File file) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(context.getString(R.string.update_title_dialog));
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		if (msg != null) {
			// Literal backslash-n sequences in the server message become real line breaks.
			dialog.setMessage(msg.replace("\\n", "\n"));
		}
		// For a forced update the dialog cannot be dismissed and has no cancel button, so the user
		// can only install.
		if (updateInfo.mustUpdate) {
			dialog.setCancelable(false);
		} else {
			dialog.setCancelable(true);
		}
		if (!updateInfo.mustUpdate) {
			dialog.setNegativeButton(
					context.getString(R.string.update_cancel),
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateRunning = false;
						}
					});
		}
		dialog.setPositiveButton(context.getString(R.string.update_true),
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is cleared even when setupApk refuses the file.
						setupApk(mContext, file);
						updateRunning = false;
					}
				});
		AlertDialog mDialog = dialog.create();
		// A service has no activity window, so the dialog is given a system alert window type in
		// order to appear.
		mDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		mDialog.show();
	}

	public static String getPacakgeName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Returns the installed versionName, or an empty string if this package cannot be found.
	 */
	public static String getVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		String version = "";
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			version = "";
		}
		return version;
	}

	/**
	 * Returns the installed versionCode, or 0 if this package cannot be found.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			versionCode = info.versionCode;
		} catch (NameNotFoundException e) {
			versionCode = 0;
		}
		return versionCode;
	}

	/**
	 * Each field is read on its own, so a missing or mistyped key leaves that field at false or
	 * null while the rest still parse; being an inner class, it needs a service instance, as in
	 * appUpdate.
	 */
	public class UpdateInfo {
		public boolean mustUpdate;
		public boolean isUpdate;
		public boolean showMsg;
		public String updateMsg;
		public String updateUrl;

		public UpdateInfo(JSONObject jsonObject) {
			try {
				mustUpdate = jsonObject.getBoolean("mustUpdate");
			} catch (JSONException e) {
			}
			try {
				isUpdate = jsonObject.getBoolean("isUpdate");
			} catch (JSONException e) {
			}
			try {
				showMsg = jsonObject.getBoolean("showMsg");
			} catch (JSONException e) {
			}
			try {
				updateMsg = jsonObject.getString("updateMsg");
			} catch (JSONException e) {
			}
			try {
				updateUrl = jsonObject.getString("updateUrl");
			} catch (JSONException e) {
			}
		}

	}

	/**
	 * If the service is already running, only onStartCommand runs again, and the updateRunning
	 * guard decides whether a new check starts.
	 */
	public static void invoke(Context context) {
		Intent intent = new Intent(context, AppUpdateService.class);
		context.startService(intent);
	}
}
