/*
 * Settings panel that opens sub-screens, clears local chat and notice data, and logs the user out.
 * Destructive rows call showBtnDialog and record their action in the static state; a later
 * btn_dialog1 click dispatches on that state. Logout clears the saved server address, runs the
 * chat service logout, disables push and posts a logout request. Success and failure of that
 * request both open the login screen and broadcast action_logout. onResume re-applies the title
 * skin and reloads the avatar, so changes made in ChangeSkinActivity or MyInfoActivity show on
 * return.
 */
package com.bratalix.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.LoginActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.AnimCommon;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.RoundAngleImageView;
import com.bratalix.youmemg.UmengData;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;

/**
 * 设置面板
 *
 */
public class SettingActivity extends BaseActivity implements BrataLixAsyncClient.AsyncTcpListener {
    /**
     * Values of state, each naming the action a btn_dialog1 click runs.
     */
    private static final int LOGOUT = 1;
    private static final int CLEAR_MSG = 2;
    private static final int CLEAR_NOTICE = 3;
    /**
     * Static, so it is shared by every instance of this screen. Its default 0 matches no case, so
     * btn_dialog1 does nothing until a row has set it.
     */
    private static int state;
    private RoundAngleImageView rivHead;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        // Analytics start event, paired with the settingEnd event sent in onDestroy.
        MobclickAgent.onEvent(this, "active", UmengData.settingStar);// 友盟统计
        init();
    }
    
    
    /**
     * 初始化
     * 
     */
    private void init(){
        TextView tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
        tvTitle.setText(getString(R.string.tab_setting));
        ImageView btnLeft = (ImageView) findViewById(R.id.left_button);
        btnLeft.setImageResource(R.drawable.main_logo);
        View btnRight = findViewById(R.id.btnTitleRight);
        // The right title button is hidden.
        btnRight.setVisibility(View.GONE );  


        
        findViewById(R.id.rlUserInfo).setOnClickListener(this);
        rivHead = (RoundAngleImageView) findViewById(R.id.ivHead);
        findViewById(R.id.rl_help_feedback).setOnClickListener(this);
        findViewById(R.id.rlChangePwd).setOnClickListener(this);
        findViewById(R.id.rlMsgRemind).setOnClickListener(this);
        findViewById(R.id.rl_clear_msg).setOnClickListener(this);
        findViewById(R.id.rl_clear_notice).setOnClickListener(this);
        findViewById(R.id.rl_about).setOnClickListener(this);
        findViewById(R.id.btnExit).setOnClickListener(this);
        findViewById(R.id.change_skin).setOnClickListener(this);
    }
    
    /* 
     * 
     * (非 Javadoc) 
     * <p>Title: onResume</p> 
     * <p>Description:重写此函数主要目的是为了更换完成之后进行更新操作 </p>   
     * @see android.app.Activity#onResume()
     */ 
    @Override
    protected void onResume() {
        
        // Ten title colours indexed by the saved skin number 0 to 9. For example, a saved 3
        // selects imgId[3], which is skin_text4.
        int[] imgId={R.color.skin_text1,R.color.skin_text2,R.color.skin_text3,R.color.skin_text4,R.color.skin_text5,
                R.color.skin_text6,R.color.skin_text7,R.color.skin_text8,R.color.skin_text9,R.color.skin_text10 };
        int selecte2 = getSharedPreferences("change_skin", Context.MODE_PRIVATE).getInt("change_skin_skin",0);
        RelativeLayout rlTitle=(RelativeLayout) findViewById(R.id.rlTitle);
       // Indexes 8 and 9 use title images looked up by name instead of a colour; index 9 resolves
       // the drawable ic_title_skin10, and index 8 resolves ic_title_skin9.
       if(selecte2==9){
        rlTitle.setBackgroundResource(this.getResources().getIdentifier("ic_title_skin10", "drawable", this.getPackageName()));
       }else if(selecte2==8){
           rlTitle.setBackgroundResource(this.getResources().getIdentifier("ic_title_skin9", "drawable", this.getPackageName()));
       }else{
        rlTitle.setBackgroundColor(this.getResources().getColor(imgId[selecte2]));
       }
        
        // Looks up the current user's Memory by the stored id. If none is found, the head image
        // keeps whatever it already shows.
        Memory m = DBAdapter.instance(mContext).getMemory(PreManager.instance(mContext).getCurrentMemoryId());
        if (m != null) {
            FLog.e("SettingActivity", "rivHead="+m.fileUri);
            // Loads the head by fileKey, passing a default head chosen from m.sex.
            rivHead.setImageUrl(m.fileKey, Utils.getDefaultHead(mContext, m.sex));
        }

        super.onResume();
        MobclickAgent.onResume(this);
    }

    /* 
     * (非 Javadoc) 
     * <p>Title: onDestroy</p> 
     * <p>Description:界面销毁时调用 </p>   
     * @see android.app.Activity#onDestroy()
     */ 
    @Override
    protected void onDestroy() {
        MobclickAgent.onEvent(this, "active", UmengData.settingEnd);// 友盟统计
        super.onDestroy();
    }
    
    
    /* 
     * (非 Javadoc) 
     * <p>Title: onPause</p> 
     * <p>Description: 界面暂停时调用</p>   
     * @see android.app.Activity#onPause()
     */ 
    @Override
    protected void onPause() {
        // Called in onPause, this applies the AnimCommon in/out animations to the transition that
        // leaves this screen.
        super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
        super.onPause();
        MobclickAgent.onPause(this);//友盟统计
    }
    
    
    /* 
     * (非 Javadoc) 
     * <p>Title: onClick</p> 
     * <p>Description: </p> 
     * @param v 
     * @see android.view.View.OnClickListener#onClick(android.view.View) 
     */ 
    public void onClick(View v) {
        // BaseActivity handles the click before the local dispatch.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.change_skin:
            startActivity(new Intent(this,ChangeSkinActivity.class));
            break;
        case R.id.btn_dialog1:  // 退出
            // Runs the action whose row opened the dialog; state is not reset, so it keeps the
            // last row tapped.
            switch (state) {
            case LOGOUT:
                logout();
                break;
            case CLEAR_MSG:
                clearMsg();
                // After the database clear, the SysConstants.FILE_DIR_ROOT directory is passed to
                // Utils.deleteFile.
                Utils.deleteFile(new File(SysConstants.FILE_DIR_ROOT));
                break;
            case CLEAR_NOTICE:
                clearNotice();
                break;
            }
            break;
        case R.id.rlUserInfo: // 我的信息
            startActivity(new Intent(this,MyInfoActivity.class));
            break;         
        case R.id.rlChangePwd: // 修改密码
            startActivity(new Intent(this,ChangePwdActivity.class));
            break;         
        case R.id.rlMsgRemind: // 提醒设置
            startActivity(new Intent(this,MsgRemindActivity.class));
            break;          
        case R.id.rl_clear_msg: // 清空聊天记录
            showBtnDialog(new String[]{getString(R.string.clear_chat_msg), getString(R.string.btn_cancel)});
            // Setting state just after showBtnDialog still takes effect, because the confirming
            // click arrives as a later event on the UI thread.
            state  = CLEAR_MSG;
            break;     
            
        case R.id.rl_clear_notice: // 清空通知
            showBtnDialog(new String[]{getString(R.string.clear_notice_msg), getString(R.string.btn_cancel)});
            state  = CLEAR_NOTICE;
            break;  
        case R.id.rl_help_feedback: // 帮助和反馈
            // The contact for help and feedback is built in place with the fixed memory id 2010
            // and a fixed name, not loaded from the database, and the chat opens with it.
            SNSP.SNSPMemory memory = SNSP.SNSPMemory.newBuilder().setMemoryId(2010).setName("微家园服务").build();
            ChatActivity.invoke(this,memory);
            break;  
        case R.id.rl_about: // 关于
            startActivity(new Intent(this,AboutActivity.class));
            break;        
        case R.id.btnExit:  // 退出
            showBtnDialog(new String[]{getString(R.string.btn_exit), getString(R.string.btn_cancel)});
            state = LOGOUT;
            break;
        }
    }
    
   
    /**
     * 清空聊天记录
     * 
     */
    private void clearMsg(){
        // Passes true here and false in clearNotice; the two clear paths differ by this flag.
        DBAdapter.instance(mContext).clearMessage(true);
        Toast.makeText(mContext, R.string.clear_chat_msg_toast, Toast.LENGTH_SHORT).show();
        // Any receiver registered for action_new_message_hint learns that chat data has changed.
        sendBroadcast(new Intent("action_new_message_hint"));
    }
    
    
    /**
     * 清空通知
     * 
     */
    private void clearNotice(){
        DBAdapter.instance(mContext).clearNotice();
        DBAdapter.instance(mContext).clearMessage(false);
        Toast.makeText(mContext, R.string.clear_notice_msg_toast, Toast.LENGTH_SHORT).show();
        // The notice list and the new-notice count are told to update through these actions.
        sendBroadcast(new Intent("action_notices_update"));
        sendBroadcast(new Intent("update_new_notify_count"));
        sendBroadcast(new Intent("update_new_notify_count"));
    }
    
    
    /**
     * 退出
     * 
     */
    private void logout(){

        // 服务器跟踪数据: 清空地址
        SharedPreferences preferences = getSharedPreferences("weijiayuan_host", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Overwrites the saved server address with an empty host and port -1; commit writes it
        // synchronously before logout goes on.
        editor.putString("server_host", "");
        editor.putInt("server_port", -1);
        editor.commit();

        // The service's pre-logout step runs before the logout itself.
        ChatService.doLogoutPre(mContext);
        ChatService.doLogout(mContext);
        PushAgent mPushAgent = PushAgent.getInstance(mContext);
        // Turns off push delivery for this device.
        mPushAgent.disable();
        BrataLixAsyncClient asyncClient = new BrataLixAsyncClient(this, this);
        // The logout request has an empty SNSPContacts body. Its result comes back through
        // finishListener or failedListener, which behave the same way.
        asyncClient.postData("logout", SNSP.SNSPContacts.getDefaultInstance());     
    }

   
    /* 
     * (非 Javadoc) 
     * <p>Title: startListener</p> 
     * <p>Description: </p> 
     * @see com.bratalix.mobile.client.BrataLixAsyncClient.AsyncTcpListener#startListener() 
     */ 
    public void startListener() {
        // Shows the loading indicator while the logout request runs.
        showLoading();
    }
    

    /* 
     * (非 Javadoc) 
     * <p>Title: finishListener</p> 
     * <p>Description: </p> 
     * @param response 
     * @see com.bratalix.mobile.client.BrataLixAsyncClient.AsyncTcpListener#finishListener(com.google.protobuf.Message) 
     */ 
    public void finishListener(Message response) {

        dismissLoading();
        // The login screen opens whatever the server replied, because the local session has
        // already been torn down.
        Intent mainIntent = new Intent(mContext, LoginActivity.class);
        mContext.startActivity(mainIntent);
        sendLogoutReceiver();
    }
    
    
    /* 
     * (非 Javadoc) 
     * <p>Title: failedListener</p> 
     * <p>Description: </p> 
     * @param error 
     * @see com.bratalix.mobile.client.BrataLixAsyncClient.AsyncTcpListener#failedListener(java.lang.Throwable) 
     */ 
    public void failedListener(Throwable error) {

        // Failure follows the same path as success, so logout never leaves the user on this
        // screen.
        dismissLoading();
        Intent mainIntent = new Intent(mContext, LoginActivity.class);
        mContext.startActivity(mainIntent);
        sendLogoutReceiver();
    }
    
    
    /* 
     * (非 Javadoc) 
     * <p>Title: getReponseClass</p> 
     * <p>Description: </p> 
     * @return 
     * @see com.bratalix.mobile.client.BrataLixAsyncClient.AsyncTcpListener#getReponseClass() 
     */ 
    public <T extends Message> Message getReponseClass() {
        // Tells the client to parse the logout reply as SNSPContacts.
        return SNSP.SNSPContacts.getDefaultInstance();
    }
    
    
    /**
     * 发送退出的action广播
     * 
     */
    private void sendLogoutReceiver() {
        // Finishing the parent activity that hosts this screen closes the host along with this
        // screen; then action_logout is broadcast to any registered receivers.
        getParent().finish();
        Intent it = new Intent("action_logout");
        mContext.sendBroadcast(it);
    }
    
}
