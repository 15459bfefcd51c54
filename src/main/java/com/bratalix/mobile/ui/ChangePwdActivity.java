/*
 * Collects the old, new and confirmation passwords, checks them locally, and sends a
 * password-change request to the server asynchronously. changePwd posts an
 * SNSPPasswordModification to "profile-password". The client then reports through startListener,
 * and afterwards through finishListener or failedListener, which show and dismiss the loading
 * indicator. On success, the confirmation text becomes the stored password of the current login in
 * the local database and the screen closes. On failure, one of two messages appears. The title bar
 * and back button take their look from the saved skin index.
 */
package com.bratalix.mobile.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.BratalixException;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;

public class ChangePwdActivity extends BaseActivity implements
		BrataLixAsyncClient.AsyncTcpListener {

	private LinearLayout btnTitleLeft;
	private Button btnTitleRight;
	private EditText etOldPwd, etNewPwd, etComPwd;
	private TextView tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_pwd_layout);

		init();
	}

	private void init() {

		// 设置皮肤
		int[] imgId = { R.color.skin_text1, R.color.skin_text2,
				R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
				R.color.skin_text6, R.color.skin_text7, R.color.skin_text8, R.color.skin_text9, R.color.skin_text10 };
		SharedPreferences select = this.getSharedPreferences("change_skin",
				Context.MODE_PRIVATE);
		int selecte2 = select.getInt("change_skin_skin", 0);
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		// Skins 9 and 8 use the drawables ic_title_skin10 and ic_title_skin9, and every other
		// index picks a color from imgId; for example, a stored 0 gives skin_text1.
		if (selecte2 == 9) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin10", "drawable", getPackageName()));
		} else if (selecte2 == 8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin9", "drawable", getPackageName()));
		} else {
			rlTitle.setBackgroundColor(getResources().getColor(
					imgId[selecte2]));
		}

		tvTitle = (TextView) findViewById(R.id.tvTitleLeft);

		etOldPwd = (EditText) findViewById(R.id.etOldPwd);
		etNewPwd = (EditText) findViewById(R.id.etNewPwd);
		etComPwd = (EditText) findViewById(R.id.etComPwd);
		btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
		SharedPreferences skinSelecte = this.getSharedPreferences("change_skin",
				Context.MODE_PRIVATE);
		int selecte = skinSelecte.getInt("change_skin_skin", 0);
		// Only a nonzero skin replaces the layout's back-button background, with a selector
		// numbered one higher than the index.
		if (selecte > 0)
			btnTitleLeft.setBackgroundResource(getResources().getIdentifier(
					"btn_title_right_selector" + (selecte + 1), "drawable",
					getPackageName()));
		btnTitleLeft.setOnClickListener(this);
		btnTitleRight = (Button) findViewById(R.id.btnTitleRight);
		btnTitleRight.setOnClickListener(this);

		initData();
	}

	private void initData() {
		tvTitle.setText(getResources().getString(R.string.change_pwd));
		btnTitleRight.setText(getResources().getString(R.string.btn_finish));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTitleRight:

			changePwd();

			break;

		case R.id.btnTitleLeft:
			// 跳转到MainActivity
			MainActivity.invoke(this, 3);
			// The back button opens MainActivity with argument 3 before closing this screen, so
			// leaving goes there rather than to whatever was below.
			finish();
			break;
		}
	}

	private void changePwd() {
		// Prefixing "" turns each field's text into a String, so an empty field becomes "". The
		// checks below run in the order old, new, confirm and stop at the first empty field with a
		// toast naming it.
		String old = "" + etOldPwd.getText();
		String now = "" + etNewPwd.getText();
		String commit = "" + etComPwd.getText();
		if (old == null || old.length() == 0) {
			Toast.makeText(
					mContext,
					getString(R.string.old_pwd) + getString(R.string.null_pwd),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (now == null || now.length() == 0) {
			Toast.makeText(
					mContext,
					getString(R.string.new_pwd) + getString(R.string.null_pwd),
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (commit == null || commit.length() == 0) {
			Toast.makeText(
					mContext,
					getString(R.string.com_pwd) + getString(R.string.null_pwd),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// A request goes out only when the new and confirmation texts match exactly, case and
		// spaces included. For example, new "abc" with confirm "abd" shows the mismatch toast and
		// sends nothing.
		if (!now.equals(commit)) {
			Toast.makeText(mContext, getString(R.string.no_equal_pwd),
					Toast.LENGTH_SHORT).show();
		} else {
			// 请求服务器修改密码
			SNSP.SNSPPasswordModification.Builder passwordModification = SNSP.SNSPPasswordModification.newBuilder();
			passwordModification.setOldPassword(old);
			passwordModification.setNewPassword(now);
			// The activity is both context and listener, so the client's callbacks arrive in
			// startListener, finishListener and failedListener below.
			BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
			client.postData("profile-password", passwordModification.build());
		}
	}

	@Override
	public void startListener() {
		showLoading();
	}

	@Override
	public void finishListener(final Message response) {
		dismissLoading();
		// The confirmation field is read when the callback runs. Since changePwd only posts when
		// it matches the new password, it normally holds the new password; it is stored against
		// the current memory id from PreManager.
		DBAdapter.instance(this).updateLoginUserPassword(
				PreManager.instance(mContext).getCurrentMemoryId(), etComPwd.getText() + "");
		Toast.makeText(mContext, mContext.getString(R.string.user_password_success), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void failedListener(Throwable error) {
		dismissLoading();
		// The server answers EXCEPTION for a wrong current password; its text does not reach the
		// client, and a KICKOFF carries no message. Every other failure shows a generic message
		// and is logged.
		if(error instanceof BratalixException 
				&& ("" + error.getMessage()).contains(SNSP.ResponseStatus.EXCEPTION + "")){
			Toast.makeText(mContext, mContext.getString(R.string.current_pwd_error), Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(mContext, mContext.getString(R.string.user_password_faild), Toast.LENGTH_SHORT).show();
			FLog.e("tag", error, "ChangePwdActivity  ");
		}
	}

	@Override
	public <T extends Message> Message getReponseClass() {
		// Gives the client SNSPMessage's default instance as the response type for this request.
		return SNSP.SNSPMessage.getDefaultInstance();
	}
}
