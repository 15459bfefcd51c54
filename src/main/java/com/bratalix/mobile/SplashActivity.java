package com.bratalix.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.Message;
import com.bratalix.mobile.client.NetHelper;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.LoginUser;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;

/**
 * Looks up the chat server for the stored login name, then goes on to the main screen or to login.
 */
public class SplashActivity extends Activity implements BrataLixAsyncClient.AsyncTcpListener
{

	/**
	 * This is the splash activity, it looks up the chat server host, then
	 * goes ahead to the login or main activity.
	 */

	private Context mContext;
	private String currentTaskUri = "chat-server-address";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("xwj", "SplashActivity--onCreate...");

		super.onCreate(savedInstanceState);

		mContext = getApplicationContext();
		setContentView(R.layout.splash_layout);
	}

	private void connectGetHost(String phone){
		SNSP.SNSPString.Builder builder = SNSP.SNSPString.newBuilder();
		builder.setValue(phone);

		currentTaskUri = "chat-server-address";
		BrataLixAsyncClient asyncClient = new BrataLixAsyncClient(SplashActivity.this, SplashActivity.this);
		asyncClient.postData("chat-server-address", builder.build());
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		LoginUser loginUser = DBAdapter.instance(this)
				.getLoginUser((PreManager.instance(this).getCurrentMemoryId()));

		// Before each lookup, resets the host to the older defaults and stores an empty host with
		// port -1.
		NetHelper.SERVER_HOST = (NetHelper.SERVER_HOST_OLDER);
		NetHelper.SERVER_PORT = (NetHelper.SERVER_PORT_OLDER);

		SharedPreferences preferences = getSharedPreferences("weijiayuan_host", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("server_host", "");
		editor.putInt("server_port", -1);
		editor.commit();
		// Sends the login name of the user stored under the current memory id.
		connectGetHost(loginUser.loginName);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving the screen cancels a pending launch.
		stopSplashThread();
	}

	@Override
	public void onBackPressed()
	{
		stopSplashThread();
		this.finish();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		boolean hasExit = intent.getBooleanExtra("EXIT", false);
		if (hasExit)
		{
			this.finish();
		}
	}

	/**
	 * Start a thread which waits 1.5 seconds, then starts the main activity
	 * and finishes itself.
	 */
	private Thread mSplashThread;
	private void startSplashThread()
	{
		// Stops any earlier thread so only one launch is ever pending.
		stopSplashThread();
		final SplashActivity activity = this;
		mSplashThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Waits 1500 ms on the thread's own monitor. An interrupt from
					// stopSplashThread ends it before the main screen is started.
					synchronized (this)
					{
						// Wait given period of time
						wait(1500);
					}
				}
				catch (InterruptedException ex)
				{
					return;
				}

				Intent intent = new Intent();
				intent.setClass(activity, MainActivity.class);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.fade, R.anim.hold);

				SplashActivity.this.finish();
				interrupt();

			}
		};

		mSplashThread.start();
	}

	private void stopSplashThread()
	{
		if(mSplashThread != null && mSplashThread.isAlive())
		{
			mSplashThread.interrupt();
		}
		mSplashThread = null;
	}

	@Override
	public void startListener() {

	}

	@Override
	public void finishListener(Message response) {
		if(currentTaskUri == "chat-server-address"){
			SNSP.SNSPString serverAddress = (SNSP.SNSPString) response;
			String host = serverAddress.getValue();
			if(!TextUtils.isEmpty(host)){
				String newHost = host.split(":")[0];
				int newPort = Integer.valueOf(host.split(":")[1]);

				SharedPreferences preferences = getSharedPreferences("weijiayuan_host", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("server_host", newHost);
				editor.putInt("server_port", newPort);
				editor.commit();

				Log.e("ajun", "host===" + host);

				String oldHost = Utils.getHost(mContext);
				// Same host: go to main after the splash delay. Different host: go to login
				// instead.
				if(TextUtils.equals(oldHost,newHost)){
					startSplashThread();
				}
				else {
					Intent intent = new Intent(mContext, LoginActivity.class);
					intent.putExtra("is_from_splash", true);
					startActivity(intent);
					finish();
					NetHelper.isGoto = true;

					stopSplashThread();
				}
			}
		}
	}

	@Override
	public void failedListener(Throwable error) {
		ChatService.doLogoutPre(mContext);
		ChatService.doLogout(mContext);

		// isGoto keeps login from being opened twice.
		if(!NetHelper.isGoto) {
			Intent intent = new Intent(mContext, LoginActivity.class);
			intent.putExtra("is_from_splash", true);
			startActivity(intent);
			finish();
			NetHelper.isGoto = true;
		}
	}

	@Override
	public <T extends Message> Message getReponseClass() {
		return (currentTaskUri == "chat-server-address") ? SNSP.SNSPString.getDefaultInstance() : SNSP.SNSPString.getDefaultInstance();
	}
}
