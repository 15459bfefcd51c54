package com.bratalix.mobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.bratalix.mobile.data.LoginUser;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.ContactActivity;
import com.bratalix.mobile.ui.ContactListActivity;
import com.bratalix.mobile.ui.MessageActivity;
import com.bratalix.mobile.ui.NoticeMsgTabActivity;
import com.bratalix.mobile.ui.NoticeParentMsgActivity;
import com.bratalix.mobile.ui.SettingActivity;
import com.bratalix.mobile.util.AppUpdate;
import com.bratalix.mobile.util.LogoutReceiver;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.view.CTabActivity;
import com.bratalix.mobile.view.CTabHost;
import com.bratalix.mobile.view.CTabWidget;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts four tabs in fixed order: messages (0), contacts (1), marking (2), settings (3). Every
 * index-based lookup below depends on that order.
 */
public class MainActivity extends CTabActivity
{
	AppUpdate mAppUpdate;
	public static boolean mIsParent = true;
	private CTabHost tabHost;
	AppUpdate.UpdateInfo updateInfo;
	private NewMessageUpdate mMessageUpdateReceiver;
	private LogoutReceiver mLogoutReceiver;
	private boolean activityExist;
	private PushAgent mPushAgent;
	private Context mContext;
	/**
	 * Title colours, indexed by the stored skin number. With ten entries, the skin value read from
	 * "change_skin_skin" must stay between 0 and 9.
	 */
	private int[] imgId = {R.color.skin_text1, R.color.skin_text2, R.color.skin_text3, R.color.skin_text4,
			R.color.skin_text5, R.color.skin_text6, R.color.skin_text7, R.color.skin_text8, R.color.skin_text9,
			R.color.skin_text10};
	private String lastTabName = "tab_msg";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		activityExist = true;

		mContext = this.getApplicationContext();
		mPushAgent = PushAgent.getInstance(mContext);
		//开启推送
		PushAgent.getInstance(mContext).onAppStart();
		mPushAgent.enable();

		mAppUpdate = new AppUpdate(this);
		new UpdateTask().execute();

		// Runs once per account switch. Class data is cleared only when a previous account existed
		// (id > 0). The current id is then stored so the next start skips this.
		if (PreManager.instance(mContext).getLastMemoryId() != PreManager.instance(mContext).getCurrentMemoryId())
		{
			//清除会话列表信息
			if (PreManager.instance(mContext).getLastMemoryId() > 0)
			{
				DBAdapter.instance(mContext).clearClazz();
			}
			PreManager.instance(mContext).setLastMemoryId(PreManager.instance(mContext).getCurrentMemoryId());
		}

		tabHost = getTabHost();

		// Skin 0 keeps the default drawable. A skin number above 0 picks a suffixed name one
		// higher, e.g. skin 2 gives "btn_title_right_selector3".
		int i = getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
		int image = R.drawable.tab_msg_selector_bg;
		if(i > 0){
			image = getResources().getIdentifier("btn_title_right_selector" + (i + 1), "drawable",
					getPackageName());
		}
		CTabHost.TabSpec spec = tabHost.newTabSpec("tab_msg")
				.setIndicator(getString(R.string.tab_msg), getResources().getDrawable(image));
		Intent intent = new Intent();
		intent.setClass(this, MessageActivity.class);
		spec.setContent(intent);
		tabHost.addTab(spec);

		tabHost = getTabHost();
		spec = tabHost.newTabSpec("tab_contact")
				.setIndicator(getString(R.string.tab_contact),
						getResources().getDrawable(R.drawable.tab_contact_selector_bg));
		intent = new Intent();
		intent.setClass(this, ContactActivity.class);
		spec.setContent(intent);
		tabHost.addTab(spec);

		tabHost = getTabHost();
		spec = tabHost.newTabSpec("tab_child_marking")
				.setIndicator(getString(R.string.tab_child_marking),
						getResources().getDrawable(R.drawable.tab_notice_selector_bg));
		intent = new Intent();

		// With no stored login user the type stays 0, so that user is treated as a teacher below.
		int relativeType = 0;
		LoginUser loginUser = DBAdapter.instance(this).getLoginUser((PreManager.instance(this).getCurrentMemoryId()));
		if (loginUser != null)
		{
			relativeType = PreManager.instance(this).getType(loginUser.loginName);
		}
		mIsParent = relativeType >= 2;

		// Teacher overview needs type below 2 plus either a class id above 0 or the class-group
		// send permission. Everyone else gets the parent list.
		if(relativeType < 2 && (((loginUser != null && loginUser.clazzId > 0) ||
				PreManager.instance(mContext).getPermission()
						== SNSP.SNSPPermission.NOTICE_SEND_TO_CLAZZGROUP_MEMBERS.getNumber())))
		{
			// 教师回执消息总览
			intent.setClass(this, NoticeMsgTabActivity.class);
		}
		else
		{
			// 家长的标记消息列表
			intent.setClass(this, NoticeParentMsgActivity.class);
		}
		spec.setContent(intent);
		tabHost.addTab(spec);

		tabHost = getTabHost();
		spec = tabHost.newTabSpec("tab_setting")
				.setIndicator(getString(R.string.tab_setting),
						getResources().getDrawable(R.drawable.tab_setting_selector_bg));
		intent = new Intent();
		intent.setClass(this, SettingActivity.class);
		spec.setContent(intent);
		tabHost.addTab(spec);


		tabHost.setOnTabChangedListener(new CTabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String name) {
				lastTabName = name;
				int i = getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
				// The loop bound of 4 matches the tab count. The selected title takes the skin
				// colour and the rest turn gray.
				for(int k = 0; k < 4; k ++) {
					if (tabHost.getCurrentTab() == k) {
						View vv = tabHost.getTabWidget().getChildAt(k);
						TextView tvv = (TextView) vv.findViewById(R.id.title);
						tvv.setTextColor(getResources().getColor(imgId[i]));
					}
					else {
						View vv = tabHost.getTabWidget().getChildAt(k);
						TextView tvv = (TextView) vv.findViewById(R.id.title);
						tvv.setTextColor(getResources().getColor(R.color.gray));
					}
				}
			}
		});

		ChatService.invoke(this);

		// initReceiver is guarded by null checks, so repeat calls do not register twice.
		// initNotifyCountReceiver has no guard.
		initReceiver();
		initNotifyCountReceiver();


		// One-time cleanup: the flag is set before deleting, so it never repeats. Every file in
		// the root except .csv is removed. listFiles is null when the directory is missing.
		if(!PreManager.instance(this).getClean()) {
			PreManager.instance(this).setClean(true);
			File file = new File(SysConstants.FILE_DIR_ROOT);
			if (file.listFiles() != null) {
				for (File f : file.listFiles()) {
					if (!f.getName().endsWith(".csv")) {
						f.delete();
					}
				}
			}
		}
	}

	// 切换帐号到当前Activity
	@Override
	protected void onNewIntent(Intent intent)
	{
		// A logged-out user is sent to login and this activity closes.
		if (!PreManager.instance(this).isLogin())
		{
			startActivity(new Intent(this, LoginActivity.class));
			this.finish();
		}
		else if (!PreManager.instance(this).isLogin())
		{
			startActivity(new Intent(this, LoginActivity.class));
			this.finish();
		}
		super.onNewIntent(intent);
	}

	/**
	 * 跳转到首页或者抛到登陆界面
	 *
	 * */
	@Override
	protected void onResume()
	{
		FLog.d("MainActivity", "onResume");
		// Sends a logged-out user to login. Badges are refreshed only when logged in, while the
		// skin is reapplied in both cases.
		if ((!PreManager.instance(this).isLogin()))
		{
			startActivity(new Intent(this, LoginActivity.class));
			this.finish();
		}
		else
		{
			// 更新未读消息个数
			updateMessageHint();
			updateNotifyHint();
		}
		updateIcon();
		super.onResume();
	}

	/**
	 * Reapplies the current skin to the tab bar background and all four icons. For example, skin 1
	 * loads "tab_bg2" and "tab_msg_selector_bg2".
	 */
	private void updateIcon() {

		SharedPreferences preferences = getSharedPreferences("change_skin", MODE_PRIVATE);
		int i = preferences.getInt("change_skin_skin", 0);
		int msgIconId = R.drawable.tab_msg_selector_bg;
		CTabWidget tabWidget = tabHost.getTabWidget();
		if(i > 0) {
			msgIconId = getResources().getIdentifier("tab_msg_selector_bg" + (i + 1), "drawable", getPackageName());
			tabWidget.setBackgroundResource(getResources().getIdentifier("tab_bg" + (i + 1), "drawable", getPackageName()));
		}else{
			tabWidget.setBackgroundResource(getResources().getIdentifier("tab_bg", "drawable", getPackageName()));
		}
		View tabView0 = tabHost.getTabWidget().getChildAt(0);
		ImageView imageViewIcon0 = (ImageView) tabView0.findViewById(R.id.icon);
		imageViewIcon0.setImageDrawable(getResources().getDrawable(msgIconId));
		int contactIconId = R.drawable.tab_contact_selector_bg;
		if(i > 0){
			contactIconId = getResources().getIdentifier("tab_contact_selector_bg" + (i + 1), "drawable",
					getPackageName());
		}
		View tabView1 = tabHost.getTabWidget().getChildAt(1);
		ImageView imageViewIcon1 = (ImageView) tabView1.findViewById(R.id.icon);
		imageViewIcon1.setImageDrawable(getResources().getDrawable(contactIconId));
		int noticeIconId = R.drawable.tab_notice_selector_bg;
		if(i > 0){
			noticeIconId = getResources().getIdentifier("tab_notice_selector_bg" + (i + 1), "drawable",
					getPackageName());
		}
		View tabView2 = tabHost.getTabWidget().getChildAt(2);
		ImageView imageViewIcon2 = (ImageView) tabView2.findViewById(R.id.icon);
		imageViewIcon2.setImageDrawable(getResources().getDrawable(noticeIconId));
		int settingIconId = R.drawable.tab_setting_selector_bg;
		if(i > 0){
			settingIconId = getResources().getIdentifier("tab_setting_selector_bg" + (i + 1), "drawable",
					getPackageName());
		}
		View tabView3 = tabHost.getTabWidget().getChildAt(3);
		ImageView imageViewIcon3 = (ImageView) tabView3.findViewById(R.id.icon);
		imageViewIcon3.setImageDrawable(getResources().getDrawable(settingIconId));

		// Only the selected title is recoloured here. The others keep the colours set by the
		// tab-change listener.
		int lastTabIndex = tabHost.getCurrentTab();
		View vv = tabHost.getTabWidget().getChildAt(lastTabIndex);
		TextView tvv = (TextView) vv.findViewById(R.id.title);
		tvv.setTextColor(getResources().getColor(imgId[i]));

	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		activityExist = false;
		// This receiver comes from initNotifyCountReceiver. The two from initReceiver are released in
		// finish() through unReceiver(), and here when the system destroys the screen unfinished.
		unregisterReceiver(mBroadcastReceiver);
		unReceiver();
		ContactListActivity.mapClazzConnected.clear();
	}

	/**
	 * Reacts to three actions, but initReceiver registers it for action_new_message_hint only.
	 */
	public class NewMessageUpdate extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ((intent != null) && intent.getAction().equals("action_new_message_hint"))
			{
				updateMessageHint();
			}
			if ((intent != null) && intent.getAction().equals("update_new_notify_count")) {
				updateNotifyHint();
			}
			if ((intent != null) && intent.getAction().equals("update_new_notify_count2")) {
				updateNotifyHint();
			}
		}

	}

	private void initReceiver()
	{
		if (mLogoutReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("action_logout");
			filter.addAction("action_logout_t");
			mLogoutReceiver = new LogoutReceiver(this);
			registerReceiver(mLogoutReceiver, filter);
		}

		if (mMessageUpdateReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("action_new_message_hint");
			mMessageUpdateReceiver = new NewMessageUpdate();
			registerReceiver(mMessageUpdateReceiver, filter);
		}

	}

	/**
	 * Nulling each field makes a second call a no-op and lets initReceiver register again.
	 */
	private void unReceiver()
	{
		if (mLogoutReceiver != null)
		{
			unregisterReceiver(mLogoutReceiver);
			mLogoutReceiver = null;
		}

		if (mMessageUpdateReceiver != null)
		{
			unregisterReceiver(mMessageUpdateReceiver);
			mMessageUpdateReceiver = null;
		}
	}

	/**
	 * Maps a tab name to its position. Unknown names fall back to 0.
	 */
	private int getTabIndex(String tabName)
	{
		int index = 0;
		if (tabName.equals("tab_msg"))
		{
			index = 0;

		}
		else if (tabName.equals("tab_contact"))
		{
			index = 1;

		}
		else if (tabName.equals("tab_child_marking"))
		{
			index = 2;

		}
		else if (tabName.equals("tab_setting"))
		{
			index = 3;

		}

		return index;
	}

	@Override
	public void finish()
	{
		// 15 * 1000 = 15000 ms.
		PreManager.instance(this).setSleepTime(15 * 1000);
		unReceiver();
		super.finish();
	}

	/**
	 * Opens this activity with the tab index stored under "tab_index".
	 */
	public static void invoke(Context context, int tabIndex)
	{
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("tab_index", tabIndex);
		context.startActivity(intent);
	}

	private void updateMessageHint()
	{
		long newMsgCount = DBAdapter.instance(this).getNewMessageAllCount(this);

		// The long count is narrowed to int for the badge on tab 0.
		tabHost.getTabSpec(0).setHintNum((int) newMsgCount);
	}

	private void updateNotifyHint() {
		// The badge on tab 2 is the number of unread notices.
		List<Message> list = DBAdapter.instance(mContext).getNoticeUnReadList(mContext, 0);
		tabHost.getTabSpec(2).setHintNum(list.size());
	}

	class UpdateTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(Void params)
		{
			// The dialog is shown only if the activity is still alive, info was found, no download
			// is recorded (id -1), and the info asks to be shown here.
			if(activityExist && (updateInfo != null) && (PreManager.instance(mContext).getDownloadId() == -1) && (updateInfo.showAtMain))
			{
				showUpdateDialog(updateInfo.updateMsg, updateInfo.showMsg);
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			String json = PreManager.instance(mContext).getUpdateJson();
			FLog.e("MainActivity", "json=" + json);
			if(!TextUtils.isEmpty(json))
			{
				try
				{
					// Malformed JSON leaves updateInfo null, which forces a fresh fetch below.
					updateInfo = new AppUpdate.UpdateInfo(new JSONObject(json));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			// Refetches unless the cached info is a mandatory update for a version other than the
			// running one. A cached mandatory update for a newer version is kept as is.
			if(updateInfo == null ||  !updateInfo.mustUpdate || AppUpdate.getVersionName(mContext).equals(updateInfo.versionCode)){
				updateInfo = mAppUpdate.appUpdate(mContext);
			}
			return null;
		}
	}

	private void initNotifyCountReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("update_new_notify_count");
		registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * Created with the instance, so it already exists when initNotifyCountReceiver registers it in onCreate.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("update_new_notify_count")) {
				updateNotifyHint();
			}
		}
	};

	private void showUpdateDialog(String title, String message)
	{
		AlertDialog.Builder dialog;
		// The themed builder constructor exists only from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			dialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		}else{
			dialog = new AlertDialog.Builder(this);
		}

		dialog.setTitle(title);
		dialog.setIcon(R.drawable.logo);
		// Turns literal backslash-n pairs from the update text into real line breaks.
		dialog.setMessage(message.replace("\\n","\n"));
		// The dialog cannot be dismissed. A mandatory update gets no cancel button, so confirming
		// is the only way out.
		dialog.setCancelable(false);
		if(!updateInfo.mustUpdate){
			dialog.setNegativeButton(getString(R.string.update_cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
		}
		dialog.setPositiveButton(getString(R.string.update_true), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					// An existing downloaded file is installed right away. Otherwise the download
					// has only started.
					File f = mAppUpdate.download(updateInfo);
					if (f != null && f.exists())
					{
						AppUpdate.setupApk(mContext, f);
					}
					else
					{
						Toast.makeText(mContext, "新版本下载已开始...", Toast.LENGTH_LONG).show();
					}
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					Toast.makeText(mContext, "下载失败，请稍候重试", Toast.LENGTH_LONG).show();
				}
			}
		});

		AlertDialog mDialog = dialog.create();
		mDialog.show();
	}
}
