/*
 * Posts a text-only remember with no reply target or pictures. The title bar is styled from the
 * saved skin choice, the send button checks that text was typed, and initdata sends an SNSPPost
 * with the content as "post-add". A loading indicator covers the time from startListener until
 * either outcome listener runs.
 */
package com.bratalix.mobile.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.snsp.protocol.SNSP;

public class PostRememberActivity extends BaseActivity implements BrataLixAsyncClient.AsyncTcpListener {

	private EditText etContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_remember_layout);
		init();
	}
	
	private void init(){
		int[] imgId= new int[]{R.color.skin_text1,R.color.skin_text2, R.color.skin_text3, R.color.skin_text4, R.color.skin_text5, 
				R.color.skin_text6,R.color.skin_text7, R.color.skin_text8, R.color.skin_text9, R.color.skin_text10};		
		int selecte2=getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
		RelativeLayout rlTitle=(RelativeLayout)findViewById(R.id.rlTitle);
		// Skin numbers 0 to 7 index imgId for a colour and 8 and 9 use drawables, so the stored
		// value has to stay within 0 to 9.
		if(selecte2 == 9)
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin10", "drawable", getPackageName()));
		else if(selecte2 == 8)
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin9", "drawable", getPackageName()));
		else
			rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
		LinearLayout btnTitleLeft=(LinearLayout)findViewById(R.id.btnTitleLeft);
		int skinSelecte=getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
		// Any skin n above 0 picks selector n+1, so skin 5 gives "btn_title_right_selector6"; skin
		// 0 keeps the layout default.
		if(skinSelecte > 0)
		btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector"+(skinSelecte+1), "drawable", getPackageName()));
		btnTitleLeft.setOnClickListener(this);
		Button btnTitleRight=(Button)findViewById(R.id.btnTitleRight);
		btnTitleRight.setOnClickListener(this);
		btnTitleRight.setText(getResources().getString(R.string.btn_send));
		btnTitleRight.setBackgroundResource(R.drawable.btn_search_selector);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
		etContent = (EditText) findViewById(R.id.etContent);
		tvTitle.setText(getResources().getString(R.string.send_remember));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch (arg0.getId()) {
		case R.id.btnTitleRight:
			// Empty text stops here with a toast, so no request is made.
			if(etContent.getText().toString().length() < 1){
				Toast.makeText(mContext, getString(R.string.post_null), Toast.LENGTH_SHORT).show();
				return;
			}
			initdata();
			break;
		case R.id.btnTitleLeft:
			finish();
		break;
		default:
			break;
		}
	}
	
	private void initdata(){
		SNSP.SNSPPost.Builder builder = SNSP.SNSPPost.newBuilder();
		builder.setContent(etContent.getText().toString());
		BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
		client.postData("post-add", builder.build());
	}
	@Override
	public void startListener() {
		// Shown when the client starts; both outcome listeners dismiss it before their toast.
		showLoading();
	}

	@Override
	public void finishListener(Message response) {
		dismissLoading();
		Toast.makeText(this, R.string.post_success_msg, Toast.LENGTH_SHORT).show();
		// Only success closes the screen; on failure the text stays for another try.
		finish();
	}

	@Override
	public void failedListener(Throwable error) {
		dismissLoading();
		Toast.makeText(this, R.string.post_failed_msg, Toast.LENGTH_SHORT).show();
	}
	@Override
	public <T extends Message> Message getReponseClass() {
		// Here the response prototype is SNSPPost; finishListener does not read the response.
		return SNSP.SNSPPost.getDefaultInstance();
	}
}
