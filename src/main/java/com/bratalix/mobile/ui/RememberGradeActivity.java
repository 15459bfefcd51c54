/*
 * Switches whether the user's remember profile is public. The check box starts from the visibility
 * saved in PreManager. Each change saves the new choice and sends "profile-visible" with a public
 * or private policy, and failedListener flips the saved choice back and resets the box. The back
 * button calls MainActivity.invoke with 3 and then closes this screen.
 */
package com.bratalix.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;

public class RememberGradeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, BrataLixAsyncClient.AsyncTcpListener {

	private TextView tvTitle;
	private LinearLayout btnTitleLeft;
	private CheckBox cb;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remember_grade_layout);
		init();
	}
	
	private void init(){
		tvTitle =(TextView)findViewById(R.id.tvTitleLeft);
		btnTitleLeft=(LinearLayout)findViewById(R.id.btnTitleLeft);
		int skinSelecte=getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
		// Skin n above 0 picks back-button selector n+1; skin 0 keeps the layout's background.
		if(skinSelecte > 0)
		btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector"+(skinSelecte+1), "drawable", getPackageName()));
		btnTitleLeft.setOnClickListener(this);
		findViewById(R.id.btnTitleRight).setVisibility(View.GONE);
		cb=(CheckBox)findViewById(R.id.cb);
		// The box starts from the locally saved value; nothing is fetched from the server here.
		cb.setChecked(PreManager.instance(mContext).getRemVisible());
		cb.setOnCheckedChangeListener(this);
		initData();
	}
	
	private void initData(){
		tvTitle.setText(getResources().getString(R.string.remember_grade));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTitleLeft:
			// Back goes through MainActivity.invoke before finishing.
			MainActivity.invoke(this, 3);
			finish();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Runs on user taps and on any setChecked call made while this listener is attached.
		setRemVisible(isChecked);
	}
	/**
	 * The preference is saved before the request is sent; a failed request puts it back.
	 */
	private void setRemVisible(boolean b){
		SNSP.SNSPMemory.Builder builder = SNSP.SNSPMemory.newBuilder();
		if(b){
			// Checked maps to kPublic and unchecked to kPrivate; the choice is saved locally
			// either way.
			builder.setPolicy(SNSP.SNSPMemoryPolicy.kPublic);
			PreManager.instance(mContext).saveRemVisible(b);
		}else{
			PreManager.instance(mContext).saveRemVisible(b);
			builder.setPolicy(SNSP.SNSPMemoryPolicy.kPrivate);
		}
		
		BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
		client.postData("profile-visible", builder.build());
	}
	
	
	@Override
	public void startListener() {
		
	}

	/**
	 * Success needs no action, since the choice was saved before sending.
	 */
	@Override
	public void finishListener(Message response) {
		
	}

	@Override
	public void failedListener(Throwable error) {
		// The server kept the old visibility, so the saved choice and the box go back to it.
		PreManager.instance(mContext).saveRemVisible(!PreManager.instance(mContext).getRemVisible());
		// Detaching around setChecked keeps the restore from calling onCheckedChanged, which would
		// save and send the choice again.
		cb.setOnCheckedChangeListener(null);
		cb.setChecked(PreManager.instance(mContext).getRemVisible());
		cb.setOnCheckedChangeListener(this);
		Toast.makeText(this, R.string.net_slowly, Toast.LENGTH_SHORT).show();
	}
	@Override
	public <T extends Message> Message getReponseClass() {
		return SNSP.SNSPMessage.getDefaultInstance();
	}
}
