/*
 * Shows one notice passed in the intent as text, an image or an audio clip, and fetches the
 * sender's SNSPMemory with a "memory" request. The right title button opens ChatActivity with that
 * memory. onCreate finds the views before initData fills them, and the title skin is applied again
 * on every resume.
 */
package com.bratalix.mobile.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPMemory;
import com.bratalix.mobile.util.ExpressionUtil;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.PlayAudioBgView;
import com.bratalix.mobile.view.PlayAudioView;
import com.bratalix.mobile.view.WebImageView;

import java.io.File;
import java.util.ArrayList;

public class NotifyDetailActivity extends BaseActivity implements View.OnClickListener,BrataLixAsyncClient.AsyncTcpListener{
	private RelativeLayout rlTitle;
	TextView tvTitle;
	
	private Button btnTitleRight;
	/**
	 * Tag for the only request this screen sends.
	 */
	private static final int MEMORY_INFO = 1;
	/**
	 * Sender's memory ID from the intent; -1 when the extra is absent.
	 */
	int mId;
	private int mTaskId;

	private TextView tvSendTimeL,tvName, tvAudioTimeL;
	private TextView tvContentL;
	private RelativeLayout  rl;
	private LinearLayout  llChatcontentLeft, llNameContent;
	private WebImageView wivContentL;
	private PlayAudioBgView pavAudioBgL;
	private PlayAudioView pavAudioL;
	private Message notice;
	private SNSPMemory snspMemory;
	
	/**
	 * Image keys handed to the picture viewer; holds at most the single key added for an image
	 * notice.
	 */
	ArrayList<String> fileKeys = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notify_detail_activity_new);
		initView();
		initData(getIntent());
	}
	/**
	 * Sends the request for mId; the reply is stored by finishListener.
	 */
	public void connection() {
		SNSPMemory.Builder builder = SNSP.SNSPMemory.newBuilder();
		builder.setMemoryId(mId);
		BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
		client.postData("memory",builder.build());
		// finishListener acts on a response only while mTaskId is MEMORY_INFO.
		mTaskId = MEMORY_INFO;
	
	}
	/**
	 * The "notice" extra is required, since its fields are read without a check.
	 */
	private void initData(Intent intent) { 
		notice = (com.bratalix.mobile.data.Message) intent.getSerializableExtra("notice");
		mId = intent.getIntExtra("memory_id",-1);
		String name = intent.getStringExtra("memory_name");
		tvTitle.setText(name);
		tvSendTimeL.setText(Utils.getDateTime(NotifyDetailActivity.this, notice.createTime));
		 // Types 0 and 1 are text, 3 is audio and 2 is an image; any other type shows only the
		 // send time.
		 if (notice.messageType == 1 || notice.messageType == 0) {
				// Bracketed tokens that match this pattern become face images of the small face
				// size.
				String reg = "\\[[\u4e00-\u9fff]+\\]";
				int size = getResources().getDimensionPixelSize(R.dimen.chat_small_face_size);
				SpannableString spannableString = ExpressionUtil.getExpressionString(NotifyDetailActivity.this,
						notice.content, reg, size);
				tvContentL.setText(spannableString);
				tvAudioTimeL.setVisibility(View.GONE);
				wivContentL.setVisibility(View.GONE);
				pavAudioL.setVisibility(View.GONE);
			}
			if (notice.messageType == 3) {
				// Audio is set up only when the local file exists; otherwise the views keep their
				// layout defaults.
				if(notice.filePath!=null&&new File(notice.filePath).exists()){
					if(notice.audioTime==0){
						// A stored length of 0 is filled in by reading the file.
						notice.audioTime = Utils.getVoiceTime(notice.filePath);
					}
					llChatcontentLeft.setBackgroundResource(R.drawable.ic_notice_detail_content);
					tvAudioTimeL.setText(Utils.toTime(notice.audioTime));
					pavAudioL.setVisibility(View.VISIBLE);
					pavAudioL.stopDrawable();
					pavAudioL.setAudioPath(notice.filePath);
					
					int minWidth = Utils.dip2px(NotifyDetailActivity.this, getResources().getInteger(R.integer.audio_play_view_min_padding_width));
					pavAudioBgL.setAudioDuration(1, minWidth);
					tvContentL.setVisibility(View.GONE);
					wivContentL.setVisibility(View.GONE);
					llNameContent.setVisibility(View.GONE);
				}
				
			}
			if (notice.messageType == 2) {
				tvContentL.setVisibility(View.GONE);
				tvAudioTimeL.setVisibility(View.GONE);
				llNameContent.setVisibility(View.GONE);
				pavAudioL.setVisibility(View.GONE);
				// Shows a placeholder until the image loads, and a tap opens it in the picture
				// viewer.
				wivContentL.setImageUrl(notice.fileKey, notice.fileUri, R.drawable.image_loading_bg);
				fileKeys.add(notice.fileKey);
				wivContentL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NewPicActivity.invoke(NotifyDetailActivity.this, notice.fileKey, true, fileKeys);
					}
				});
				
			}
		// Sent for every notice type, after the content is shown.
		connection();
	
	}
	
	private void initView() {
		
		
		rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
		LinearLayout btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
		rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		SharedPreferences sp = getSharedPreferences("change_skin", 0);
		int selecte = sp.getInt("change_skin_skin", 0);
		if(selecte>0){
			btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector" + 
					  (selecte+1), "drawable", getPackageName()));
		}
		btnTitleLeft.setOnClickListener(this);
		btnTitleRight = (Button) findViewById(R.id.btnTitleRight);
		// The right button opens a chat with the sender.
		btnTitleRight.setText("发消息");
		btnTitleRight.setOnClickListener(this);
		
		llChatcontentLeft = (LinearLayout) findViewById(R.id.llChatcontentAudio);
		tvSendTimeL = (TextView) findViewById(R.id.tvSendtime);
		tvContentL = (TextView) findViewById(R.id.tvChatcontent);
		tvAudioTimeL = (TextView) findViewById(R.id.tvAudioTime);
		wivContentL = (WebImageView) findViewById(R.id.wivChatcontentl);
		pavAudioBgL = (PlayAudioBgView) findViewById(R.id.pavAudioBg);
		pavAudioL = (PlayAudioView) findViewById(R.id.pavAudio);
		tvName = (TextView) findViewById(R.id.tvName);
		llNameContent = (LinearLayout) findViewById(R.id.llNameContent);
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Applied in onResume so a skin changed elsewhere shows when the user returns; same
		// mapping as the skin number used in the title color.
		int[] imgId = {R.color.skin_text1, R.color.skin_text2, R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
				R.color.skin_text6, R.color.skin_text7, R.color.skin_text8, R.color.skin_text9, R.color.skin_text10
		};
		SharedPreferences skinPreferences = getSharedPreferences("change_skin", 0);
		int selecte2 = skinPreferences.getInt("change_skin_skin", 0);
		if(selecte2 == 9) {
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin10", "drawable", getPackageName()));
		}else if(selecte2 == 8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin9", "drawable", getPackageName()));
		}else{
			rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
		}
		// Skin 0 keeps the default selector; skin 4, for example, loads
		// "btn_title_right_selector5".
		int rightDrawable = R.drawable.btn_title_right_selector;
	    if(selecte2>0){
	    	rightDrawable = getResources().getIdentifier("btn_title_right_selector" + 
				  (selecte2+1), "drawable", getPackageName());	
	    }
	    btnTitleRight.setBackgroundResource(rightDrawable);
	    btnTitleRight.setPadding(20, 0, 20, 0);
		LinearLayout btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
		SharedPreferences sp = getSharedPreferences("change_skin", 0);
		int selecte = sp.getInt("change_skin_skin", 0);
		int drawable =R.drawable.btn_title_right_selector;
		if(selecte>0){
			drawable = getResources().getIdentifier("btn_title_right_selector" + 
					  (selecte+1), "drawable", getPackageName());
		}
		btnTitleLeft.setBackgroundResource(drawable);
	}
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.btnTitleRight: {
			Intent it = new Intent(NotifyDetailActivity.this,ChatActivity.class);
			// Passes whatever finishListener stored; until the reply arrives the field is null.
			it.putExtra("memory", snspMemory);
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(it);
			finish();
			break;
		}
		case R.id.btnTitleLeft:
			finish();
			break;
		}
	}
	
	@Override
	public void startListener() {
		showLoading();
		
	}
	@Override
	public void finishListener(com.google.protobuf.Message response) {
		 // Loading is hidden first, then the reply is kept only when the pending task is
		 // MEMORY_INFO.
		 dismissLoading();
		switch (mTaskId) {
		case MEMORY_INFO:
			snspMemory = (SNSPMemory) response;
			break;
		}
		
	}
	@Override
	public void failedListener(Throwable error) {
		// On failure snspMemory stays unset and a toast reports it.
		dismissLoading();
		Toast.makeText(this,
				R.string.user_info_failed_msg, Toast.LENGTH_SHORT).show();
		
	}
	@Override
	public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
		// Tells the client to parse the reply as SNSPMemory.
		return SNSPMemory.getDefaultInstance();
	}
}
