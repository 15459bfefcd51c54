/*
 * Shows one member's profile and lets the viewer follow or unfollow them or open a chat with them.
 * onCreate styles the title bar and buttons from the saved skin, then loads whatever profile the
 * launching screen passed: a protobuf, a local Memory, or only an id that is looked up in
 * DBAdapter. It draws that profile and at once posts a "memory" request for fresh data. The async
 * client reports back through startListener, finishListener and failedListener. mTaskId tells
 * finishListener which request a response answers, and preAttention and nowAttention let finish
 * report a follow change through PreManager.
 */
package com.bratalix.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.RoundAngleImageView;

/**
 * 用户详细信息列表页
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener, BrataLixAsyncClient.AsyncTcpListener {
    
    /**
     * 联系页面
     */
    public static final int SEARCH_CONTACT_ACTIVITY = 1004;
    /**
     * 搜索用户名页面
     */
    public static final int SEARCH_NAME_ACTIVITY = 1002;
    /**
     * 通讯录页面
     */
    public static final int CONTACT_LIST_ACTIVITY = 1001;
    /**
     * 聊天页面
     */
    public static final int CHAT_ACTIVITY = 1000;
    /**
     * 通知详情
     */
    public static final int NOTICE_DETAIL_ACTIVITY = 1003;

	private static final String LOG_TAG = UserInfoActivity.class.getSimpleName();

	// 请求详细消息
	private static final int MEMORY_INFO = 1;
	/**
	 * Together with MEMORY_INFO these are the values mTaskId can take, one for each kind of
	 * request this screen posts.
	 */
	private static final int ADD_ATTENTION = 2;
	private static final int DELETE_ATTENTION = 3;
	// 个人信息、关注
	private TextView tvSayContent, tvAddrContent;
	private Button btnAttention;
	private RoundAngleImageView ivHead, ivHeadActivated;
	private ImageView ivHeadLoggedOnRecently;
	private SNSP.SNSPMemory snspMemory;
	private Memory memory;
	/**
	 * Member id of the profile shown. Every request sends it, and it is compared with the
	 * signed-in member's id to hide the action tabs on one's own profile.
	 */
	private int mId;
	/**
	 * Holds the kind of the most recently posted request. finishListener reads it to decide
	 * whether a response is a profile to draw or a follow or unfollow result.
	 */
	private int mTaskId;
	private LinearLayout btnTitleLeft;
	private TextView tvTitle;
	
	/**
	 * Follow state as it stands now. It is compared with preAttention in finish.
	 */
	private boolean nowAttention;

    /**
     * 之前的 关注或者取消关注
     */
	private boolean preAttention;

	/**
	 * 消息来自
	 */
	private int comeFrom;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_layout);
		// init must run first because it looks up the views that initData and initViewData fill
		// in.
		init();
		initData();
		initViewData();
	}

	/**
	 * @Title: initViewDataWithMemory
	 * @Description: 使用本地Memory初始化视图数据
	 * @return void
	 */
	private void initViewDataWithMemory() {
	    // memory stays null when the launcher passed a protobuf instead, and then initViewData
	    // draws the profile.
	    if(this.memory != null) {
            FLog.v(LOG_TAG, "snspMemory id = %d", mId);
            TextView tvUser = (TextView) findViewById(R.id.tvUser);
            tvUser.setText(memory.name);
            TextView tvUserNick = (TextView) findViewById(R.id.tvUserNick);
            tvUserNick.setText(memory.nickName);
            TextView tvCapcity = (TextView) findViewById(R.id.tvCapcity);
            tvCapcity.setText(memory.profileTitle);
            TextView tvKinder = (TextView) findViewById(R.id.tvKinder);
            tvKinder.setText(memory.orgName);
            // 地区
            tvAddrContent = (TextView) findViewById(R.id.tvAddrContent);
            tvSayContent = (TextView) findViewById(R.id.tvSayContent);
            tvSayContent.setText(memory.signature);
            // 性别
            ImageView ivSex = (ImageView) findViewById(R.id.ivSex);
            // memory.sex is a plain int, so it is matched against the enum numbers. Any other
            // value leaves the icon as the layout set it.
            if (SNSP.SNSPSex.kFemale.getNumber() == memory.sex ) {
                ivSex.setImageResource(R.drawable.sex_female_icon);
            } else if (SNSP.SNSPSex.kMale.getNumber() == memory.sex) {
                ivSex.setImageResource(R.drawable.sex_male_icon);
            } else if (SNSP.SNSPSex.kUnknown.getNumber() == memory.sex) {
                ivSex.setImageBitmap(null);
            }
            // On one's own profile the follow and message tabs are hidden.
            if (mId == PreManager.instance(mContext).getCurrentMemoryId()) {
                findViewById(R.id.tabs).setVisibility(View.GONE);
            }
        }
	}

	/**
	 * @Title: initViewData
	 * @Description: 初始化视图数据
	 * @return void
	 */
	private void initViewData() {
	    //如果从其他activity带入的数据
	    if(snspMemory != null) {
    		// Runs on start when the launcher supplied an SNSPMemory, and again from
    		// finishListener after the server reply replaces snspMemory.
    		FLog.v(LOG_TAG, "snspMemory id = %d", mId);
    		TextView tvUser = (TextView) findViewById(R.id.tvUser);
    		tvUser.setText(snspMemory.getName());
    		TextView tvUserNick = (TextView) findViewById(R.id.tvUserNick);
    		tvUserNick.setText(snspMemory.getNickName());
    		TextView tvCapcity = (TextView) findViewById(R.id.tvCapcity);
    		tvCapcity.setText(snspMemory.getProfileTitle());
    		TextView tvKinder = (TextView) findViewById(R.id.tvKinder);
    		tvKinder.setText(snspMemory.getOrganizationName());
    		// 地区
    		tvAddrContent = (TextView) findViewById(R.id.tvAddrContent);
    		tvSayContent = (TextView) findViewById(R.id.tvSayContent);
    		tvSayContent.setText(snspMemory.getSignature());
    		// 性别
    		ImageView ivSex = (ImageView) findViewById(R.id.ivSex);
    		// Here the sex is an enum and is compared directly, unlike the int check in
    		// initViewDataWithMemory.
    		if (SNSP.SNSPSex.kFemale == snspMemory.getSex()) {
    			ivSex.setImageResource(R.drawable.sex_female_icon);
    		} else if (SNSP.SNSPSex.kMale == snspMemory.getSex()) {
    			ivSex.setImageResource(R.drawable.sex_male_icon);
    		} else if (SNSP.SNSPSex.kUnknown == snspMemory.getSex()) {
    			ivSex.setImageBitmap(null);
    		}
    		if (mId == PreManager.instance(mContext).getCurrentMemoryId()) {
    			findViewById(R.id.tabs).setVisibility(View.GONE);
    		}
		} 
	}

	private void init() {
		// 设置主题
		int[] imgId = new int[] { R.color.skin_text1, R.color.skin_text2,
				R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
				R.color.skin_text6, R.color.skin_text7, R.color.skin_text8,
				R.color.skin_text9, R.color.skin_text10 };
		SharedPreferences preferences = this.getSharedPreferences(
				"change_skin", Activity.MODE_PRIVATE);
		// The skin index picks an entry of imgId, which has ten colours for indices 0 to 9.
		// Indices 8 and 9 use title drawables instead, so 3 gives skin_text4 and 9 gives
		// ic_title_skin10.
		int selecte2 = preferences.getInt("change_skin_skin", 0);
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		//背景特殊处理
		if (selecte2==9) {
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin10", "drawable",
					getPackageName()));
		}else if (selecte2==8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin9", "drawable",
					getPackageName()));
		}else {
			 rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
		}
		tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
		tvTitle.setText(getString(R.string.detail_info));

		ivHead = (RoundAngleImageView) findViewById(R.id.ivHead);
		ivHeadActivated = (RoundAngleImageView) findViewById(R.id.ivHead_activated);
		ivHeadLoggedOnRecently = (ImageView) findViewById(R.id.ivHead_logged_on_recently);
		ivHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Avatar sources are tried in order: the server or intent protobuf's file key,
				// then the local Memory's file key, then a default head chosen by sex.
				if(snspMemory != null && !TextUtils.isEmpty(snspMemory.getAvatarFileKey())) {
					NewPicActivity.invoke(mContext, snspMemory.getAvatarFileKey(), true);
				} else if(memory != null && !TextUtils.isEmpty(memory.fileKey)) {
					NewPicActivity.invoke(mContext, memory.fileKey, true);
				} else {
					if(snspMemory != null) {
						DefaultHeadActivity.invoke(mContext, Utils.getDefaultHead(mContext, snspMemory.getSex().getNumber()));
					} else if (memory != null) {
						// Neither is set when the profile failed to load and no local copy exists;
						// the tap then opens nothing.
						DefaultHeadActivity.invoke(mContext, Utils.getDefaultHead(mContext, memory.sex));
					}
				}
			}
		});
		findViewById(R.id.btnTitleRight).setVisibility(View.GONE);
		btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);

        btnTitleLeft.setOnClickListener(this);
        
        btnAttention = (Button) findViewById(R.id.btnAttention);
		btnAttention.setOnClickListener(this);
		Button btnSendMsg = (Button) findViewById(R.id.btnSendMsg);
		//设置按钮的皮肤
		SharedPreferences buttonPreferences = this.getSharedPreferences("change_skin",
				Activity.MODE_PRIVATE);
		int selectedSkin = buttonPreferences.getInt("change_skin_skin", 0);
		// Skin 0 keeps the layout's default look. Otherwise the resource name gets the suffix
		// index plus one, so skin 2 loads btn_title_right_selector3 and button_text_selector3.
		if (selectedSkin > 0) {
			btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector" 
					+ (selectedSkin + 1), "drawable", getPackageName()));
			btnAttention.setTextColor(getResources().getColorStateList(getResources().getIdentifier("button_text_selector"
					+ (selectedSkin + 1), "drawable", getPackageName())));
		}

		btnSendMsg.setOnClickListener(this);
	}

	private void initData() {
		// come_from decides which extra holds the profile. A value matching no branch leaves mId
		// at 0 and both profile fields null.
		comeFrom = getIntent().getIntExtra("come_from", -1);
		if (comeFrom == CONTACT_LIST_ACTIVITY || comeFrom == SEARCH_NAME_ACTIVITY) {
			snspMemory = (SNSP.SNSPMemory) getIntent().getSerializableExtra(
					"memory");
			mId = snspMemory.getMemoryId();
		} else if (comeFrom == CHAT_ACTIVITY || comeFrom == NOTICE_DETAIL_ACTIVITY) { 
			// Chat and notice screens pass only the id, so the locally stored copy is read from
			// the database for the first draw.
			mId = getIntent().getIntExtra("memory_id", -1);
			//获取本地存储的memory数据
			memory =  DBAdapter.instance(mContext).getMemory(mId);
		} else if (comeFrom == SEARCH_CONTACT_ACTIVITY) { 
			memory = (Memory) getIntent().getSerializableExtra("memory");
			mId = memory.memoryId;
		}
		//初始化成员数据
		initViewDataWithMemory();
		
		// Always refreshes from the server, even when a local or passed profile is already shown.
		connection();
	}

	/**
	 * Button text doubles as the follow state: onClick reads it back to choose between follow and
	 * unfollow.
	 */
	private void setAttentionText(boolean isFollowed) {
		if (isFollowed)
			btnAttention.setText(getString(R.string.btn_no_attention));
		else
			btnAttention.setText(getString(R.string.btn_attention));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void connection() {
		SNSP.SNSPMemory.Builder reqPb = SNSP.SNSPMemory.newBuilder();
		reqPb.setMemoryId(mId);
		BrataLixAsyncClient asyBrataLixClient = new BrataLixAsyncClient(
				this, this);
		// 发布post请求
		asyBrataLixClient.postData("memory", reqPb.build());
		// mTaskId is set after postData returns, and finishListener relies on it matching the
		// request that replies.
		mTaskId = MEMORY_INFO;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTitleLeft:
			finish();
			break;
		case R.id.btnSendMsg:
			// Opens the chat with the SNSPMemory held at this point, either the one passed in or
			// the one the server returned, and closes this screen.
			ChatActivity.invoke(this, snspMemory);
			finish();
			break;
		case R.id.btnAttention:
			// The unfollow label appears once setAttentionText or a follow reply has marked the
			// member as followed, so tapping then unfollows.
			if (getString(R.string.btn_no_attention).equals("" + btnAttention.getText())) {
				unattention();
			} else {
				attention();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Follow and unfollow send the same message, which carries only the member id, and differ only
	 * in the command name and the mTaskId they record.
	 */
	private void attention() {
		SNSP.SNSPMemory.Builder reqPb = SNSP.SNSPMemory.newBuilder();
		reqPb.setMemoryId(mId);
		BrataLixAsyncClient asyBrataLixClient = new BrataLixAsyncClient(
				this, this);
		// 发布post请求
		asyBrataLixClient.postData("follow", reqPb.build());
		mTaskId = ADD_ATTENTION;
	}

	private void unattention() {
		SNSP.SNSPMemory.Builder reqPb = SNSP.SNSPMemory.newBuilder();
		reqPb.setMemoryId(mId);
		BrataLixAsyncClient asyBrataLixClient = new BrataLixAsyncClient(
				this, this);
		// 发布post请求
		asyBrataLixClient.postData("unfollow", reqPb.build());
		mTaskId = DELETE_ATTENTION;
	}

	@Override
	public void startListener() {
		showLoading();
	}

	@Override
	public void finishListener(Message result) {
		dismissLoading();
		// Every response is parsed as SNSPMemory (see getReponseClass), but only a profile reply
		// reads its fields.
		if (mTaskId == MEMORY_INFO) {
			SNSP.SNSPMemory m = (SNSP.SNSPMemory) result;
			snspMemory = m;
			initViewData();
			String url = null;
			if(snspMemory.hasAvatarFileKey()) {
                url = snspMemory.getAvatarFileKey();
            }
            // A missing avatar key passes a null url, so the default head for the member's sex is
            // used.
            ivHead.setImageUrl(url, Utils.getDefaultHead(this, snspMemory.getSex().getNumber()));
            ivHeadActivated.setImageBitmap(Utils.roundCorners(BitmapFactory.decodeResource(
                    mContext.getResources(), R.drawable.contact_no_activated), ivHeadActivated, 15));
            // The not-activated overlay shows only for accounts that are not activated. The
            // recent-login badge needs both activated and logged on recently, so the two are never
            // shown together.
            ivHeadActivated.setVisibility(snspMemory.getActivated() ? View.GONE : View.VISIBLE);
            ivHeadLoggedOnRecently.setVisibility(snspMemory.getActivated() && snspMemory.getLoggedOnRecently() ? View.VISIBLE : View.GONE);
			setAttentionText(m.getIsFollowed());
			// The region comes from the first pair whose key equals this fixed string, and the
			// loop stops there. With no such pair the region text stays unchanged.
			for (SNSP.SNSPPair p : m.getPairsList()) {
			    String key = "\u5730 \u533a";
				if (p.getKey().equals(key)) {
					tvAddrContent.setText(p.getValue());
					break;
				}
			}
			tvSayContent.setText(m.getSignature());
			//关注或取消关注发生前
			preAttention = m.getIsFollowed();
			nowAttention = preAttention;
		} else if (mTaskId == ADD_ATTENTION) {
			//标志是否发生关注行为
			nowAttention = true;
		    // A successful reply only flips the local state and label, without reloading the
		    // profile.
		    btnAttention.setText(getString(R.string.btn_no_attention));
		} else if (mTaskId == DELETE_ATTENTION) {
			nowAttention = false;
		    btnAttention.setText(getString(R.string.btn_attention));
		}
	}

	@Override
	public void failedListener(Throwable error) {
		dismissLoading();
		// The same message is shown whichever request failed, and the view keeps its previous
		// state.
		Toast.makeText(this,  R.string.user_info_failed_msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void finish() {
		//检查是否取消/关注关系: a change here raises the flag; none leaves one made elsewhere set
		if (preAttention ^ nowAttention) {
			// The flag is raised only when the state differs from the last loaded one. For
			// example, a follow then an unfollow leaves false and false, so nothing is set.
			PreManager.instance(mContext).setAttentionChanged(true);
		}
		super.finish();
	}

	@Override
	public <T extends Message> Message getReponseClass() {
        // Every request from this screen, including follow and unfollow, declares SNSPMemory as
        // its response type.
        return SNSP.SNSPMemory.getDefaultInstance();
	}
	/**
	 * @Title: invoke
	 * @Description: 直接打开一个SNSPMemory Memory进入详情界面
	 * @param context
	 * @param m
	 * @return void
	 */
	public static void invoke(Context context, SNSP.SNSPMemory m) {
		// Marks the launch as coming from the contact list, so initData reads the "memory" extra
		// as an SNSPMemory.
		Intent it1 = new Intent(context, UserInfoActivity.class);
		it1.putExtra("memory", m);
		it1.putExtra("come_from", CONTACT_LIST_ACTIVITY);
		context.startActivity(it1);
	}
}
