/*
 * Drives the login screen: it checks for a device token, asks the default server which chat server
 * serves the typed user name, then logs in there and routes the account onward. A click runs
 * onLoginClick, then connectGetHost, then the "chat-server-address" reply in finishListener, then
 * connect, then the "login" reply. For a child account the "login" reply leads to "active-users"
 * and SelectStatusActivity; any other account goes to MainActivity. currentTaskUri is shared by
 * the request builders, getReponseClass and finishListener, so it must name the request in flight.
 * isConnect stays true from startListener until either listener callback ends.
 */
package com.bratalix.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.client.NetHelper;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.LoginUser;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.SelectStatusActivity;
import com.bratalix.mobile.util.PhoneUtils;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;
import com.bratalix.youmemg.UmengData;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements BrataLixAsyncClient.AsyncTcpListener{

	private static final String	LOG_TAG				= LoginActivity.class.getSimpleName();

	/**
	 * Used both by showDialog in onResume and by the switch in onCreateDialog, so the two must
	 * stay equal.
	 */
	private static final int	NET_DISABLE_DIALOG_ID	= 1000;

	private EditText			etLoginUserID;
	private EditText			etLoginPasswd;

	/**
	 * Taken from the stored preference, or from UmengRegistrar when the stored value is empty;
	 * null or empty blocks auto-login and sends a manual login through TokenTask.
	 */
	private String device_token;
	/**
	 * Only string literals are ever assigned, so the == tests in finishListener and
	 * getReponseClass match by reference; assigning a built string would make every branch miss.
	 */
	private String				currentTaskUri			= "login";	// 任务uri
	/**
	 * Set when a logged-in user's stored subscription fields are incomplete or the screen came
	 * from the splash; it forces the kSelf relative type in connect.
	 */
	private boolean				versionUpdate			= false;										// 是否版本升级

	/**
	 * While true, a login click only shows the loading indicator again instead of sending a second
	 * request.
	 */
	private boolean				isConnect				= false;

	/**
	 * Posted one second after the logout toast in onResume, so the logout notification is
	 * cancelled after the screen is visible.
	 */
	Runnable					cancelLogoutNotificationRunnable	= new Runnable() {
															public void run() {
																ChatService.cancelLogoutNotification(mContext);
															}
														};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("zhl","login--onCreate...");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		boolean is_fromSp = getIntent().getBooleanExtra("is_from_splash", false);
		NetHelper.isGoto = false;
		device_token = "".equals(PreManager.instance(mContext).getDeviceToken()) ? UmengRegistrar.getRegistrationId(mContext) : PreManager.instance(mContext).getDeviceToken();

		// A stored session only skips this screen when the user row has non-empty subChannel,
		// subServerHost and subServerPort and the launch did not come from the splash; any other
		// logged-in case sets versionUpdate.
		if (PreManager.instance(mContext).isLogin() && device_token != null && !"".equals(device_token)) {
			LoginUser loginUser = DBAdapter.instance(this).getLoginUser(PreManager.instance(this).getCurrentMemoryId());
			if (loginUser != null && loginUser.subChannel != null && !"".equals(loginUser.subChannel) && loginUser.subServerHost != null && !"".equals(loginUser.subServerHost) && loginUser.subServerPort != null && !"".equals(loginUser.subServerPort) && !is_fromSp) {
				startActivity(new Intent(mContext, SplashActivity.class));
				finish();
				return;
			} else {
				versionUpdate = true;
			}
		}

		init();

		// Coming from the splash only fills the fields; otherwise initData may also start an
		// automatic login.
		if (is_fromSp == false) {
			initData();
		} else {
			LoginUser loginUser = DBAdapter.instance(this).getLoginUser(PreManager.instance(this).getCurrentMemoryId());
			if (loginUser != null) {
				etLoginUserID.setText(loginUser.loginName);
				if (PreManager.instance(mContext).getKeepPwd()) {
					etLoginPasswd.setText(loginUser.pwd);
				}
			}
		}
		MobclickAgent.onEvent(this, "active",UmengData.loginStar);
	}

	@Override
	protected void onResume() {
			super.onResume();
			Intent intent = getIntent();
			if (intent != null) {
				String logOut = intent.getStringExtra("log_out");
				if (logOut != null && "log_out".equals(logOut)) {
					Toast.makeText(mContext, R.string.logout_msg, Toast.LENGTH_SHORT).show();
					new Handler().postDelayed(cancelLogoutNotificationRunnable, 1000L);
				}
			}
			// Checked on every resume, so returning from wireless settings still offline shows the
			// dialog again.
			if (!PhoneUtils.isNetworkAvailable(mContext)) {
				showDialog(NET_DISABLE_DIALOG_ID);
			}
			MobclickAgent.onResume(this);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.dismissLoading();
		MobclickAgent.onEvent(this, "active",UmengData.loginEnd);
	}

	private void initData() {
		LoginUser loginUser = DBAdapter.instance(this).getLoginUser(PreManager.instance(this).getCurrentMemoryId());
		if (loginUser != null) {
			etLoginUserID.setText(loginUser.loginName);
			if (PreManager.instance(mContext).getKeepPwd()) {
				etLoginPasswd.setText(loginUser.pwd);
			}
		}
		// Auto-login skips the chat-server-address lookup and connects straight away with the
		// stored credentials, against whatever NetHelper host is current.
		if (PreManager.instance(mContext).getAutoLogin() && loginUser != null && device_token != null && !"".equals(device_token)) {
			connect(loginUser.loginName, loginUser.pwd);
		}
	}

	private void init() {
		etLoginUserID = (EditText) findViewById(R.id.etLoginUserID);
		etLoginPasswd = (EditText) findViewById(R.id.etLoginPasswd);
	}

	/**
	 * 登录事件
	 * 
	 * @param view
	 */
	public void onLoginClick(View view) {
		if (isConnect) {
			showLoading();
		} else {
			// The token is re-read on each click, so one registered since onCreate is picked up
			// and saved.
			device_token = "".equals(PreManager.instance(mContext).getDeviceToken()) ? UmengRegistrar.getRegistrationId(mContext) : PreManager.instance(mContext).getDeviceToken();

			if (device_token != null && !"".equals(device_token)) {
				PreManager.instance(mContext).setDeviceToken(device_token);
				String name = etLoginUserID.getText().toString();
				String pwd = etLoginPasswd.getText().toString();
				
				// Blank checks use trimmed text, so "  " is rejected, but the untrimmed name and
				// password are what get sent.
				if(name.trim().length()<1)
					Toast.makeText(mContext, getString(R.string.name_null), Toast.LENGTH_SHORT).show();
				else if(pwd.trim().length()<1)
					Toast.makeText(mContext, getString(R.string.pwd_null), Toast.LENGTH_SHORT).show();
				else{
					// Clears the saved host (empty string, port -1) and points NetHelper back at
					// the older default before the lookup, so the address request always goes to
					// the default server.
					SharedPreferences pf = getSharedPreferences("weijiayuan_host", MODE_PRIVATE);
					SharedPreferences.Editor editor = pf.edit();
					editor.putString("server_host", "");
					editor.putInt("server_port", -1);
					editor.commit();
					NetHelper.SERVER_HOST = NetHelper.SERVER_HOST_OLDER;
					NetHelper.SERVER_PORT = NetHelper.SERVER_PORT_OLDER;
					Log.e("afei", "gethost");
					connectGetHost(name);
				}
			} else {
				// With no token yet, TokenTask retries fetching it and its callback repeats the
				// same validation and lookup.
				new TokenTask(callback).execute();
			}
		}
	}

	private void connectGetHost(String name) {
		SNSP.SNSPString.Builder data = SNSP.SNSPString.newBuilder();
		data.setValue(name);
		// Must be set before postData, because the client reads getReponseClass to decode the
		// reply.
		currentTaskUri = "chat-server-address";
		BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
		client.postData("chat-server-address", data.build());
	}

	/** 连接 */
	private void connect(String name, String pwd) {
		SNSP.Header header = Utils.getLoginHeader(mContext);
		Log.i(LOG_TAG, "header = " + header.toString());
		SNSP.SNSPUser.Builder data = SNSP.SNSPUser.newBuilder();
		data.setLoginName(name);
		data.setPassword(pwd);
		// kSelf is sent when versionUpdate is set or no type was saved for this name (-1);
		// otherwise the saved number is converted back with valueOf.
		if (versionUpdate == true || PreManager.instance(mContext).getType(name) == -1) {
			SNSP.SNSPRelativeType type = SNSP.SNSPRelativeType.kSelf;
			data.setRelativeType(type);
		}else{
			data.setRelativeType(SNSP.SNSPRelativeType.valueOf(PreManager.instance(mContext).getType(name)));
		}
		FLog.i(LOG_TAG, String.format("user name =%s", name));
		currentTaskUri = "login";
		BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
		client.setHeader(header);
		client.postData("login", data.build());
	}

	interface TokenCallBack {
		void callBack(Object result);
	}

	private TokenCallBack	callback	= new TokenCallBack() {

											@Override
											public void callBack(Object result) {
												// The result is the Boolean that doInBackground
												// returns: true only when a non-empty id was read
												// and saved.
												if ((Boolean) result) {// 获取token成功
													String name = etLoginUserID.getText().toString();
													String pwd = etLoginPasswd.getText().toString();
													
													if (name.trim().length() < 1)
														Toast.makeText(mContext, getString(R.string.name_null), Toast.LENGTH_SHORT).show();
													else if (pwd.trim().length() < 1)
														Toast.makeText(mContext, getString(R.string.pwd_null), Toast.LENGTH_SHORT).show();
													else{
														SharedPreferences pf = mContext.getSharedPreferences("weijiayuan_host", MODE_PRIVATE);
														SharedPreferences.Editor editor = pf.edit();
														editor.putString("server_host", "");
														editor.putInt("server_port", -1);
														editor.commit();
														NetHelper.SERVER_HOST = NetHelper.SERVER_HOST_OLDER;
														NetHelper.SERVER_PORT = NetHelper.SERVER_PORT_OLDER;
														Log.e("afei", "gethost");
														connectGetHost(name);
													}
															
												} else {
													Toast.makeText(mContext, getString(R.string.no_token), Toast.LENGTH_SHORT).show();
												}
											}
										};

	/**
	 * Async:获取用户设备号
	 */
	class TokenTask extends AsyncTask {

		private ProgressDialog	progressDialog;
		private TokenCallBack	callback;

		public TokenTask(TokenCallBack callBack) {
			this.callback = callBack;
		}

		@Override
		protected Object doInBackground(Object... params) {
			Boolean b = false;
			try {
				// Sleeps 2.5 s before reading the registration id once; an interruption is only
				// logged and the read still happens.
				Thread.sleep(2500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Writes the activity's device_token field from the background thread, and the click
			// handler reads that field later.
			device_token = UmengRegistrar.getRegistrationId(mContext);
			if (device_token != null && !"".equals(device_token)) {
				PreManager.instance(mContext).setDeviceToken(device_token);
				b = true;
			}
			return b;
		}

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread, so the callback can read the EditTexts and show toasts.
			LoginActivity.this.dismissLoading();
			callback.callBack(result);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dia = null;
		switch (id) {
			case NET_DISABLE_DIALOG_ID:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.add_contact);
				builder.setMessage(R.string.dialog_net_null);
				// The dialog cannot be dismissed by back; "yes" opens wireless settings and "no"
				// only closes it.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				});
				builder.setNegativeButton(R.string.btn_no, null);
				dia = builder.create();
				break;
			default:
				dia = super.onCreateDialog(id);
				break;
		}
		return dia;
	}

	@Override
	public void startListener() {
		// Marks a request in flight; onLoginClick checks this flag.
		isConnect = true;
		showLoading();
	}

	@Override
	public void finishListener(Message response) {
		if (currentTaskUri == "login") { // 登录
			dismissLoading();
			SNSP.SNSPMemory m = (SNSP.SNSPMemory) response;
			Log.i(LOG_TAG, "未转换的m.toString() = " + m.toString());
			// Auto-login and keep-password are switched on after any successful login, so the next
			// cold start reconnects through initData.
			PreManager.instance(mContext).saveAutoLogin(true);
			PreManager.instance(mContext).saveKeepPwd(true);

			PreManager.instance(mContext).setAuthKey(m.getAuthKey());
			
			// The user row and the memory row are both written from the same response before the
			// branch on child status.
			DBAdapter.instance(this).insertLoginUser(Utils.convertToLoginUser(m));
			DBAdapter.instance(this).insertMemory(Utils.convertToMemory(m));
			
			Log.i(LOG_TAG, "转换后的m.toString() = " + Utils.convertToMemory(m).toString());
			Log.i(LOG_TAG, "subChannel = " + m.getSubChannel());
			Log.i(LOG_TAG, "subServerHost = " + m.getSubServerHost());
			Log.i(LOG_TAG, "subServerPort = " + m.getSubServerPort());
			PreManager.instance(mContext).setIsChild(m.getIsChild());
			// Child accounts fetch the active user list next; the auth key is saved above before
			// this request's header is built.
			if (m.getIsChild()) {// 学生
				currentTaskUri = "active-users";
				BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
				SNSP.Header h1 = Utils.getDefaultHeader(mContext);
				client.setHeader(h1);
				client.postData("active-users", null);
			} else {	// 教职工
				// Stores the typed credentials against the returned memory id for later
				// auto-login.
				DBAdapter.instance(this).updateLoginUser(m.getMemoryId(), etLoginUserID.getText().toString(), etLoginPasswd.getText().toString());
				// Compared before setCurrentMemoryId below; switching to another memory id clears
				// room info first, and moving that assignment above would skip it.
				if (PreManager.instance(mContext).getCurrentMemoryId() != m.getMemoryId()) {
					DBAdapter.instance(this).cleanRoomInfo(this);
				}
				PreManager.instance(mContext).setLogin(true);
				PreManager.instance(mContext).saveType(etLoginUserID.getText()+"", SNSP.SNSPRelativeType.kSelf.getNumber());
				
				PreManager.instance(this).setCurrentMemoryId(m.getMemoryId());
				PreManager.instance(this).setOrganization(m.getOrganizationName());
				FLog.e(LOG_TAG, "m.getClazzId()=" + m.getClazzId());
				FLog.e(LOG_TAG, "m.getPermissionCount()=" + m.getPermissionCount());
				// Only the first permission is kept; an empty list leaves the earlier value
				// unchanged.
				if (m.getPermissionCount() > 0) {
					PreManager.instance(mContext).setPermission(m.getPermission(0).getNumber());
				}
				FLog.i(LOG_TAG, "getMessageBoundaryLine=" + m.getMessageBoundaryLine());
				FLog.i(LOG_TAG, "getNoticeBoundaryLine=" + m.getNoticeBoundaryLine());
				PreManager.instance(mContext).setBoundLine(m.getMemoryId(), m.getMessageBoundaryLine());
				PreManager.instance(mContext).setNoticeBoundLine(m.getMemoryId(), m.getNoticeBoundaryLine());
				PreManager.instance(mContext).setAuthKey(m.getAuthKey());
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			}
		} else if (currentTaskUri == "active-users") {	// 活跃用户列表
			SNSP.SNSPSimpleUsers m = (SNSP.SNSPSimpleUsers) response;
			ArrayList<Integer> types = new ArrayList<Integer>();
			// Collects each user's relative type number in list order; for two users of types 2
			// and 3 it yields [2, 3].
			for (int i = 0; i < m.getUsersList().size(); i++) {
				types.add(m.getUsers(i).getRelativeType().getNumber());
			}

			startSelectActivity(types);
			LoginActivity.this.finish();
		}else if (currentTaskUri == "chat-server-address") {	// 获取服务器地址
				SNSP.SNSPString m = (SNSP.SNSPString) response;
				String host = m.getValue();
				if(!TextUtils.isEmpty(host)){
					NetHelper.SERVER_HOST = host.split(":")[0];
					NetHelper.SERVER_PORT = Integer.valueOf(host.split(":")[1]);
					SharedPreferences pf = getSharedPreferences("weijiayuan_host", MODE_PRIVATE);
					SharedPreferences.Editor editor = pf.edit();
					editor.putString("server_host", NetHelper.SERVER_HOST);
					editor.putInt("server_port", NetHelper.SERVER_PORT);
					editor.commit();
					
					//如果地址发生变化需要执行清除操作
					String olderHost = Utils.getHost(mContext);
					// When the new host differs from what Utils.getHost returns, older local data
					// is cleared so nothing from another server is mixed in.
					if(!TextUtils.equals(olderHost, host.split(":")[0])){
						DBAdapter.instance(LoginActivity.this).clearOlderData();
					}
					Log.e("afei", "host==="+host);
				}
				// An empty reply keeps the default host set in onLoginClick, and the login still
				// proceeds.
				String name = etLoginUserID.getText().toString();
				String pwd = etLoginPasswd.getText().toString();
				connect(name, pwd);
			}
		// Cleared after every branch, including the child branch that has just sent another
		// request.
		isConnect = false;
	}

	private void startSelectActivity(ArrayList<Integer> types) {
		Intent it = new Intent(mContext, SelectStatusActivity.class);
		// The typed credentials are passed on, so SelectStatusActivity can log in again with the
		// chosen relative type.
		String name = etLoginUserID.getText() + "";
		String pwd = etLoginPasswd.getText() + "";
		it.putExtra("name", name);
		it.putExtra("pwd", pwd);
		it.putIntegerArrayListExtra("types", types);
		startActivityForResult(it, 1000);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK leaves this screen open.
		if (resultCode == RESULT_OK) {
			finish();
		}
	};

	@Override
	public void failedListener(Throwable error) {
		Log.e("afei", "error"+error.getMessage());
		dismissLoading();
			// A message containing "user not found" gets the unknown-user text, and one containing
			// the ResponseStatus.EXCEPTION name gets the wrong-name-or-password text. Any other
			// message gets a generic text, and an empty one gets the null-message text.
			if (error != null && error.getMessage() != null && !"".equals(error.getMessage())) {
				if (error.getMessage().contains("user not found") ) {
					
					Toast.makeText(mContext, getString(R.string.login_failed_msg_100), Toast.LENGTH_LONG).show();
				} else if(error.getMessage().contains(SNSP.ResponseStatus.EXCEPTION + "")){
					Toast.makeText(mContext, getString(R.string.login_failed_no_name_or_pwd), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(mContext, getString(R.string.login_failed_msg), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(mContext, getString(R.string.login_failed_msg_null), Toast.LENGTH_LONG).show();
			}
		isConnect = false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Message> Message getReponseClass() {
		// Gives the client a prototype for decoding the reply: SNSPMemory for "login",
		// SNSPSimpleUsers for "active-users", SNSPString for "chat-server-address", and SNSPMemory
		// for anything else.
		return currentTaskUri == "login" ? SNSP.SNSPMemory.getDefaultInstance() : currentTaskUri == "active-users" ? SNSP.SNSPSimpleUsers.getDefaultInstance() :currentTaskUri == "chat-server-address" ? SNSP.SNSPString.getDefaultInstance() : SNSP.SNSPMemory.getDefaultInstance();
	}

}
