/*
 * Runs the chat screen for one room. It resolves the room from the launching intent (a contact, a
 * stored room, a class or the group chat) or creates one on the server, then loads stored messages
 * a page at a time into an adapter-backed list. It binds ChatService and registers a callback stub
 * whose calls are posted to updateHandler, which rereads the database and refreshes the list on
 * the main thread. Text, photo and voice messages all pass through sendMessage, which stores the
 * message and hands its id to the service. Press-and-hold voice recording drives a floating
 * indicator whose state lives in viewAdded.
 */
package com.bratalix.mobile.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.BratalixApp;
import com.bratalix.mobile.adapter.ChatMsgViewAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Room;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.recorder.Recorder;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.service.IChatActivity;
import com.bratalix.mobile.service.IChatService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.PlayAudioView;
import com.bratalix.youmemg.UmengData;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * Implements Recorder's listener, with empty state and error callbacks, and XListView's listener,
 * whose pull-to-refresh loads older pages in onRefresh.
 */
@SuppressWarnings({"deprecation", "AccessStaticViaInstance"})
public class ChatActivity extends BaseActivity implements Recorder.OnStateChangedListener,XListView.IXListViewListener {
    private static final String LOG_TAG = ChatActivity.class.getSimpleName();

    private LinearLayout page_select;
    // Ties the emoji pager to etSendmessage and the page_select indicator row.
    private EmoViewPagerBuilder viewPagerBuilder;

    private TextView tvTitle;
    private LinearLayout mBtnBack;
    private Button btnAdd,btnSend,btnInputMessage;
    private Button btnNewpositionmessageVoice,btnNewpositionmessageFace,btnInputVoice;
    private EditText etSendmessage;
    private XListView mListView;

    // Backs mAdapter in display order, oldest first. Additions from sendMessage and the service
    // callbacks reach it through the main thread, via runOnUiThread or updateHandler.
    private List<com.bratalix.mobile.data.Message> messages = new ArrayList<com.bratalix.mobile.data.Message>();
    private ChatMsgViewAdapter mAdapter;

    private PopupWindow popupWindow;
    // PHOTO and PHOTOSELECT are passed to the picker helpers and also stored in state.
    // onActivityResult branches on state, not on the request code.
    private final static int PHOTO = 104;
    private final static int PHOTOSELECT = 105;

    private Recorder mRecorder;
    // True while the emoji panel llFace is shown. Most taps and focus changes clear it and hide
    // the panel.
    private boolean isFace = false;
    private LinearLayout llFace;

    private Thread recordThread;

    // yStart is the touch Y on press. It is compared with later Y values to tell a normal release
    // from an upward swipe that cancels.
    private float yStart;
    private float yend;
    // Set on release when the recording should be sent. RecorderReceiver sends the voice message
    // only while it is true, then clears it.
    private boolean isAudio;

    private long mMaxFileSize = -1;
    public static final int BITRATE_3GPP = 163840;
    private RecorderReceiver recorderReceiver;

    private int update_type;
    // Values of Message.what handled by updateHandler. arg1 and arg2 carry message id and progress
    // where needed.
    private static final int UPDATE_NEW_MESSAGE = 1000;
    private static final int UPDATE_NEW_MESSAGE_STATUS = 1001;
    protected static final int UPDATELAST = 1002;
    protected static final int UPDATE_UPLOAD_PROGRESS = 1003;

    // A positive value means a known room. It stays 0 from initData, or -1 from onNewIntent, until
    // createRoom's response or a service update sets it.
    private long roomId;
    private int clazzId;
    private String clazzName;
    private boolean isGroupChat;

    // Contact passed by invoke(Activity, SNSPMemory). When present it decides the room and the
    // title in initData.
    private SNSP.SNSPMemory memory;

    private BratalixApp mApp;
    // Null until onServiceConnected and again after the service disconnects.
    private IChatService mUpdateService;
    // Id of the recipient, taken from the intent, from the contact, or from clazzId for class
    // chats.
    private int acceptMemoryId;

    // Records which picker was last launched so onActivityResult knows how to read the result.
    private int state;

    @Override
    protected void onNewIntent(Intent intent) {
        // Only updates roomId and acceptMemoryId from the new intent, marks that room read and
        // clears the new-message notice. The list and title are not reloaded here.
        roomId = intent.getLongExtra("room_id", -1);
        acceptMemoryId = intent.getIntExtra("accept_memroy_id", -1);
        DBAdapter.instance(ChatActivity.this).updateNewMessageReaded(this, roomId);
        FLog.v(LOG_TAG,"2 room id = %d,accept memory id = %d",roomId,acceptMemoryId);
        Utils.cancelNotice(this, ChatService.NEW_MESSAGE_NOTICE_ID);
        super.onNewIntent(intent);
    }

    // Callback object handed to the service. Its methods may run off the main thread, so each one
    // only posts a code to updateHandler instead of touching views or the list.
    private IChatActivity.Stub mUploadActivity = new IChatActivity.Stub() {

        @Override
        public void updateSendMsg(int msgId) throws RemoteException {
            // arg1 carries the id of the message whose send status changed. The handler rereads
            // that status from the database.
            Message  msg = updateHandler.obtainMessage(UPDATE_NEW_MESSAGE_STATUS);
            msg.arg1 = msgId;
            updateHandler.sendMessage(msg);
        }

        @Override
        public void updateSendProgress(int msgId, int progress)  throws RemoteException {
            // arg1 is the message id and arg2 the upload progress. Both go straight to the
            // adapter.
            Message msg = updateHandler.obtainMessage(UPDATE_UPLOAD_PROGRESS);
            msg.arg1= msgId;
            msg.arg2 = progress;
            updateHandler.sendMessage(msg);
        }

        @Override
        public void updateRoomId(long rId) throws RemoteException {
            // The new id is taken only when a room is already set, and it is saved as the current
            // chat room.
            if(roomId>0){
                roomId = rId;
                PreManager.instance(mContext).setChatRoomId(roomId);
            }

        }


        @Override
        public void updateMsg() throws RemoteException {
            FLog.i(LOG_TAG, "chatActivity updateMsg");
            Message msg = updateHandler.obtainMessage(UPDATE_NEW_MESSAGE);
            updateHandler.sendMessage(msg);
        }
    };

    // On connect it registers mUploadActivity so the service can push updates. finish and
    // onDestroy unbind it and null the field.
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mUpdateService= IChatService.Stub.asInterface(service);
            try {
                mUpdateService.setUploadActivity(mUploadActivity);
            } catch (RemoteException e) {
                FLog.e(LOG_TAG, e, "ServiceConnection");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUpdateService = null;

        }
    };

    // Created during construction on the main thread, so handleMessage runs there and may change
    // messages and views.
    private final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_NEW_MESSAGE:
                    // Queries the room's new messages for the current user, here only to log them.
                    // A second query supplies the entries appended to the list, after which the
                    // room is marked read.
                    List<com.bratalix.mobile.data.Message> messageList = DBAdapter.instance(ChatActivity.this.mContext).getNewMessage(PreManager.instance(ChatActivity.this.mContext).getCurrentMemoryId(), roomId);
                    for (com.bratalix.mobile.data.Message message : messageList) {
                        FLog.i(LOG_TAG, "message content = %s,type = %d", message.content, message.type);
                    }
                    messages.addAll(DBAdapter.instance(ChatActivity.this.mContext).getNewMessage(PreManager.instance(ChatActivity.this.mContext).getCurrentMemoryId(), roomId));
                    DBAdapter.instance(ChatActivity.this.mContext).updateNewMessageReaded(mContext, roomId);
                    noticeMessage(UPDATE_NEW_MESSAGE);
                    break;
                case UPDATE_NEW_MESSAGE_STATUS:
                    // Reads the stored status, then searches from the newest end, where recently
                    // sent messages sit, and stops at the first matching id. With no match the
                    // list is only refreshed.
                    int status = DBAdapter.instance(ChatActivity.this.mContext).getMessageSendStatus(msg.arg1);
                    FLog.i(LOG_TAG, "update new message id = %d,status = %d",msg.arg1,status);
                    final int size = messages.size();
                    for(int i= size-1; i>=0; i--){
                        if(messages.get(i).id == msg.arg1){
                            messages.get(i).sendStatus =status;
                            break;
                        }
                    }
                    noticeMessage(UPDATE_NEW_MESSAGE_STATUS);
                    break;
                // Posted 50 ms after the input gains focus or is tapped, so the list scrolls to
                // its last row when isLastPosition holds.
                case UPDATELAST:
                    noticeMessage(UPDATELAST);
                    break;
                case UPDATE_UPLOAD_PROGRESS:
                    int msgId = msg.arg1;
                    int progress =  msg.arg2;
                    // Progress is passed to the adapter by id. The messages list is not changed.
                    mAdapter.updateSendProgress(msgId, progress);
                    break;
            }
        }
    };

    // windowManager, layoutParams and the two inflated views make up the floating recording
    // indicator that refresh adds, swaps and removes.
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private View audioView;
    private ImageView ivAudioMc;
    private View audioCancelView;
    public static boolean isExist = false;
    // Seconds held so far, advanced in 0.2 steps by ImgThread and checked on release against the 1
    // s minimum.
    private static float recordTime = 0.0f;
    // Last amplitude read from the recorder. setMcImageView maps it to an image, and stopRecorder
    // resets it to 0.
    private static double voiceValue = 0.0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_layout);
        // Sets up the shared image loader with its default configuration before the adapter can
        // load pictures.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));
        mApp = (BratalixApp) getApplication();
        initView();
        // initView must run before initData, because initData sets the title on tvTitle and binds
        // the adapter to mListView.
        initData();
        initRecorder();
        initViewImage();
        Intent it = new Intent(this, ChatService.class);
        // BIND_AUTO_CREATE starts ChatService if it is not running. mUpdateService becomes usable
        // only once onServiceConnected has run.
        bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE);
        DBAdapter.instance(this).updateNewMessageReaded(this, roomId);
        MobclickAgent.onEvent(this, "active", UmengData.talkRoomStar);
        // Pushes the stored room to ChatService, which happens only when initData resolved a
        // positive roomId.
        updateRoomInfo() ;
    }

    // A screen destroyed without finish (a rotation) still holds the service and the receiver;
    // finish nulls both, so they are released once.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        if (recorderReceiver != null) {
            unregisterReceiver(recorderReceiver);
            recorderReceiver = null;
        }
        MobclickAgent.onEvent(this, "active", UmengData.talkRoomEnd);
    }

    // Reads the room row for roomId and passes it, wrapped in a one-element list, to
    // ChatService.updateRoomInfo.
    private void updateRoomInfo() {
        if(roomId>0){
            ArrayList<Room> roomList = new ArrayList<Room>();
            roomList.add(DBAdapter.instance(mContext).getRoom(roomId));
            if(roomList.size()>0){
                ChatService.updateRoomInfo(this, roomList);
            }
        }
    }

    // Creates the recorder with this activity as state listener and makes the volume keys adjust
    // the music stream. It registers RecorderReceiver, which finish or onDestroy must unregister.
    private void initRecorder() {
        mRecorder = new Recorder(this);
        mRecorder.setOnStateChangedListener(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.soundrecorder.broadcast");
        recorderReceiver = new RecorderReceiver();
        registerReceiver(recorderReceiver, filter);
    }

    // Inflates the recording and cancel views once. They are only added to the window by refresh.
    // setMcImageView calls this again if ivAudioMc is still null.
    private void initViewImage() {
        Log.i(LOG_TAG, "initViewImage ...");
        audioView = LayoutInflater.from(this).inflate(R.layout.audio_view, null);
        ivAudioMc = (ImageView) audioView.findViewById(R.id.ivChatcontentl);
        Log.e("afei", "初始化录音图标-----ivAudioMc是否为空-----"+(ivAudioMc==null));
        audioCancelView = LayoutInflater.from(this).inflate(R.layout.audio_cancel_view, null);
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The indicator is a window added through the activity's WindowManager above the
        // activity. TYPE_APPLICATION takes the activity's token and needs no permission.
        // FLAG_NOT_FOCUSABLE keeps key input with the activity.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        layoutParams.gravity = Gravity.CENTER;
    }

    // Indicator state. 0 is nothing shown, 1 the recording view shown, 2 the cancel view shown. 3
    // and 4 are requests to relayout the recording or cancel view and return to 1 or 2.
    // stopRecorder also sets 4, which ends ImgThread.
    private int viewAdded = 0;
    private void refresh() {
        switch (viewAdded) {
            // Shows the recording view with the quietest image. An addView error is only printed,
            // so the state still becomes 1.
            case 0:
                //录制
                ivAudioMc.setImageResource(R.drawable.record_animate_01);
                try {
                    windowManager.addView(audioView, layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                viewAdded = 1;
                break;
            // The finger came back down while the cancel view was shown. It removes the cancel
            // view, resets to 0 and recurses, which adds the recording view and leaves 1.
            case 1:
                removeView(false);
                viewAdded = 0;
                refresh();
                break;
            // The swipe just crossed the cancel threshold. It swaps the recording view for the
            // cancel view and leaves the state at 2.
            case 2:
                removeView(true);
                try {
                    //取消录制
                    windowManager.addView(audioCancelView, layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Cases 3 and 4 only relayout the view already attached, then restore state 1 or 2.
            case 3:
                windowManager.updateViewLayout(audioView, layoutParams);
                viewAdded = 1;
                break;
            case 4:
                windowManager.updateViewLayout(audioCancelView, layoutParams);
                viewAdded = 2;
                break;
        }
    }

    // True when the list was last idle with its final row visible. noticeMessage scrolls to new
    // entries only while it holds.
    private boolean isLastPosition = true;

    //调节录音图标
    private void setMcImageView() {
        Log.i(LOG_TAG, "setMcImageView ...");
        if (ivAudioMc == null) {
            initViewImage();
        }
        if (voiceValue < 400.0) {
            Log.e("afei", "record_animate_01-----");
            ivAudioMc.setImageResource(R.drawable.record_animate_01);
        } else if (voiceValue > 400.0 && voiceValue < 800.0) {
            Log.e("afei", "record_animate_02-----");
            ivAudioMc.setImageResource(R.drawable.record_animate_02);
        } else if (voiceValue > 1200.0 && voiceValue < 3000.0) {
            ivAudioMc.setImageResource(R.drawable.record_animate_03);
        } else if (voiceValue > 3000.0 && voiceValue < 5000.0) {
            ivAudioMc.setImageResource(R.drawable.record_animate_04);
        } else if (voiceValue > 5000.0 && voiceValue < 7000.0) {
            ivAudioMc.setImageResource(R.drawable.record_animate_05);
        } else if (voiceValue > 7000.0 && voiceValue < 9000.0) {
            ivAudioMc.setImageResource(R.drawable.record_animate_06);
        } else if (voiceValue > 9000.0) {
            ivAudioMc.setImageResource(R.drawable.record_animate_07);
        }
    }


    // True removes the recording view, false the cancel view. WindowManager throws if the view is
    // not attached, so callers pass the one currently shown.
    public void removeView(boolean isAudio) {
        Log.i(LOG_TAG, "removeView--isAudio = " + isAudio);
        if (isAudio) {
            windowManager.removeView(audioView);
        } else {
            windowManager.removeView(audioCancelView);
        }
    }

    @Override
    public void onStateChanged(int stateCode) {
    }

    @Override
    public void onError(int error) {
        getResources();
    }

    @Override
    protected void onResume() {

        super.onResume();
        FLog.e("ChatActivity", "onResume()");
        // Analytics session calls, paired with onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        FLog.e("ChatActivity", "onPause()");
        MobclickAgent.onPause(this);
    }

    // Cleanup runs here, not left to onDestroy. The callback is cleared before unbinding so the
    // service stops calling into this screen. mServiceConnection and recorderReceiver are nulled
    // after release because unbinding or unregistering twice throws IllegalArgumentException, so a
    // second call to finish, and onDestroy, skip them.
    @Override
    public void finish() {
        FLog.e("ChatActivity", "finish()");
        if (mServiceConnection != null) {
            try {
                if (mUpdateService != null) {
                    mUpdateService.setUploadActivity(null);
                }
            } catch (RemoteException e) {
				e.printStackTrace();
            }
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }

        if (recorderReceiver != null) {
            unregisterReceiver(recorderReceiver);
            recorderReceiver = null;
        }
        PlayAudioView playAudioView = new PlayAudioView(mContext);
        playAudioView.stopPlayer();
        // Clears the stored current chat room, which initData, updateRoomId and createRoom set
        // while the screen is open.
        PreManager.instance(mContext).setChatRoomId(0);
        // When launched with the "from" flag, MainActivity is started before closing.
        if(getIntent().getBooleanExtra("from", false)){
            startActivity(new Intent(this,MainActivity.class));
        }
        // Set before super.finish so a caller that used invoke(Activity, long, int) receives
        // RESULT_OK.
        setResult(RESULT_OK);
        super.finish();
        FLog.e("ChatActivity", "finish() return");
    }

    private ImageView ivPhoto,ivImage;


    // Toggles the photo popup. The first call builds and shows it, and later calls show or dismiss
    // the same window, anchored 2 dp left of and 20 dp below btnAdd.
    private void initPopuwindow() {
        if (popupWindow == null) {
            ViewGroup myView= (ViewGroup) this.getLayoutInflater().inflate(R.layout.chat_popwindow_view, null);
            ivPhoto= (ImageView) myView.findViewById(R.id.ivPhoto);
            ivImage= (ImageView) myView.findViewById(R.id.ivImage);
            TextView tvPhoto = (TextView)myView.findViewById(R.id.tvPhoto);
            TextView tvImage = (TextView)myView.findViewById(R.id.tvImage);
            LinearLayout bgLayout = (LinearLayout)myView.findViewById(R.id.pop_layout);
            SharedPreferences selectFile = getSharedPreferences("change_skin",MODE_PRIVATE);
            // Skin index n above 0 picks drawables suffixed n+1 and colour imgId[n]. For example,
            // 3 gives btn_msg_photo_selector4 and skin_text4. Index 0 keeps the layout defaults,
            // and imgId holds ten entries.
            int selecte = selectFile.getInt("change_skin_skin", 0);
            int imgId[] = {R.color.skin_text1,R.color.skin_text2,R.color.skin_text3,R.color.skin_text4,R.color.skin_text5,R.color.skin_text6,R.color.skin_text7,R.color.skin_text8,R.color.skin_text9,R.color.skin_text10};
            if(selecte >0) {
                ivPhoto.setImageResource(getResources().getIdentifier("btn_msg_photo_selector" + (selecte + 1), "drawable", getPackageName()));
                ivImage.setImageResource(getResources().getIdentifier("btn_msg_image_selector" + (selecte + 1), "drawable", getPackageName()));
                bgLayout.setBackgroundResource(getResources().getIdentifier("photo_img_select_bg"+(selecte+1), "drawable", getPackageName()));
                tvPhoto.setTextColor(getResources().getColor(imgId[selecte]));
                tvImage.setTextColor(getResources().getColor(imgId[selecte]));
            }
            // Both image taps go to this activity's onClick, where ivPhoto and ivImage are
            // handled.
            ivPhoto.setOnClickListener(this);
            ivImage.setOnClickListener(this);
            popupWindow = new PopupWindow(myView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.showAsDropDown(btnAdd, -Utils.dip2px(mContext, 2),Utils.dip2px(mContext, 20));
        } else {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAsDropDown(btnAdd, -Utils.dip2px(mContext, 2),Utils.dip2px(mContext, 20));
            }
        }
    }

    public void initView() {
        int imgId[] = {R.color.skin_text1,R.color.skin_text2,R.color.skin_text3,R.color.skin_text4,R.color.skin_text5,R.color.skin_text6,R.color.skin_text7,R.color.skin_text8,R.color.skin_text9,R.color.skin_text10};
        SharedPreferences selectFile2 = getSharedPreferences("change_skin",MODE_PRIVATE);
        int selecte2 = selectFile2.getInt("change_skin_skin", 0);
        RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
        // Skins 9 and 8 use title drawables ic_title_skin10 and ic_title_skin9. Any other index
        // uses the colour imgId[index], so 0 gives skin_text1.
        if (selecte2 == 9) {
            rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin10", "drawable", getPackageName()));
        }else if (selecte2 == 8) {
            rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin9", "drawable", getPackageName()));
        }else {
            rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
        }

        tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
        tvTitle.setText(getIntent().getStringExtra("title"));

        mListView = (XListView) findViewById(R.id.lvChat);
        //主题皮肤背景
        LinearLayout all_view = (LinearLayout) findViewById(R.id.all_view);
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.rlBottom);
        SharedPreferences prefs = getSharedPreferences("change_skin",0);
        // The chat background uses its own key. 0 gives white, and n gives ic_talk_bg(n+1).
        int selecte = prefs.getInt("change_skin_talk_bg",0);
        if(selecte > 0){
            all_view.setBackgroundResource(getResources().getIdentifier("ic_talk_bg"+(selecte+1), "drawable", getPackageName()));
        }else{
            all_view.setBackgroundColor(Color.WHITE);
        }

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch(scrollState){
                    // Bottom position is checked only once scrolling stops. A fling therefore
                    // updates isLastPosition only when it settles.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if(mListView.getLastVisiblePosition()==mListView.getCount()-1){
                            //lv底部  
                            Log.i(LOG_TAG, "mListView已经是最后一个");
                            isLastPosition = true;
                        }else{
                            Log.i(LOG_TAG, "mListView不是最后最后一个");
                            isLastPosition = false;
                        }
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

            }
        });

        mListView.setXListViewListener(this);


        mBtnBack = (LinearLayout) findViewById(R.id.btnTitleLeft);
        SharedPreferences selectFile = getSharedPreferences("change_skin",MODE_PRIVATE);
        final int skinSelecte = selectFile.getInt("change_skin_skin", 0);
        mBtnBack.setOnClickListener(this);
        // The right title button is hidden on this screen.
        findViewById(R.id.btnTitleRight).setVisibility(View.GONE);

        btnInputMessage = (Button) findViewById(R.id.btnInputMessage);
        // Skinned builds swap the bottom bar, back and keyboard button drawables for the variants
        // suffixed skinSelecte+1. Both branches set the same 20 px side padding.
        if(skinSelecte > 0){
            bottomLayout.setBackgroundResource(getResources().getIdentifier("tab_bg"+(skinSelecte+1), "drawable", getPackageName()));
            bottomLayout.setPadding(20, 0, 20, 0);
            mBtnBack.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector"+(skinSelecte+1), "drawable", getPackageName()));
            btnInputMessage.setBackgroundResource(getResources().getIdentifier("btn_key_normal"+(skinSelecte+1), "drawable", getPackageName()));
        }else{
            bottomLayout.setBackgroundResource(getResources().getIdentifier("tab_bg", "drawable", getPackageName()));
            bottomLayout.setPadding(20, 0, 20, 0);
        }
        btnInputMessage.setOnClickListener(this);

        btnAdd = (Button) findViewById(R.id.btnAdd);
        if(skinSelecte > 0){
            btnAdd.setBackgroundResource(getResources().getIdentifier("btn_add_selector"+(skinSelecte+1), "drawable", getPackageName()));
        }
        btnAdd.setOnClickListener(this);

        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        btnNewpositionmessageVoice = (Button) findViewById(R.id.btnNewpositionmessageVoice);
        if(skinSelecte > 0){
            btnNewpositionmessageVoice.setBackgroundResource(getResources().getIdentifier("btn_audio_selector"+(skinSelecte+1), "drawable", getPackageName()));
        }
        btnNewpositionmessageVoice.setOnClickListener(this);

        btnNewpositionmessageFace = (Button) findViewById(R.id.btnNewpositionmessageFace);
        btnNewpositionmessageFace.setOnClickListener(this);

        btnInputVoice = (Button) findViewById(R.id.btnInputVoice);
        if(skinSelecte > 0){
            btnNewpositionmessageFace.setBackgroundResource(getResources().getIdentifier("btn_face_selector"+(skinSelecte+1), "drawable", getPackageName()));
        }
        // Returns true for every event so this button keeps the whole gesture. Press starts
        // recording, the indicator timer and the indicator. Move swaps between recording and
        // cancel views. Release decides whether the clip is kept.
        btnInputVoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (PreManager.instance(mContext).getMsgVoiceRemind()) {
                        mApp.playPressSound();
                    }
                    yStart = event.getY();
                    // Recording starts before ImgThread and before the indicator is shown, and
                    // viewAdded is reset to 0 so refresh adds the recording view.
                    startRecording();
                    Log.e("afei", "start show img----------");
                    recordThread = new Thread(ImgThread);
                    recordThread.start();
                    viewAdded = 0;
                    refresh();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    // A release at least 80 px above the press point cancels. For example, a press
                    // at y=300 and release at y=200 gives 100, so isAudio is false.
                    isAudio = yStart - event.getY() < 80;
                    // The view shown is the one removed: the recording view at 1, the cancel view
                    // at 2, whatever the release point says.
                    removeView(viewAdded == 1);
                    if (PreManager.instance(mContext).getMsgVoiceRemind()) {
                        mApp.playReleaseSound();
                    }
                    // Cancelled or shorter than 1 s clears audioPath, so sendMessage has nothing
                    // to send. isAudio is cleared too, which keeps RecorderReceiver from sending.
                    if (!isAudio) {
                        audioPath = null;
                    } else if (recordTime < 1.0) {

                        Toast.makeText(mContext, getString(R.string.time_short), Toast.LENGTH_SHORT).show();
                        audioPath = null;
                        isAudio = false;
                    }
                    // Stopping sets viewAdded to 4, which ends ImgThread. The clip is sent later
                    // by RecorderReceiver once the recorder reports it has stopped.
                    stopRecorder();
                    recordThread = null;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    yend = event.getY();
                    // Movement more than 80 px above the press point moves toward the cancel view
                    // (1 to 2, 2 to 4). Otherwise it moves toward the recording view (1 to 3, 2 to
                    // 1). refresh then applies the requested state.
                    if (yend - yStart < -80) {
                        if (viewAdded == 1) {
                            viewAdded = 2;
                        } else if (viewAdded == 2) {
                            viewAdded = 4;
                        }
                    } else {
                        if (viewAdded == 1) {
                            viewAdded = 3;
                        } else if (viewAdded == 2) {
                            viewAdded = 1;
                        }
                    }
                    refresh();
                }

                return true;
            }
        });

        etSendmessage = (EditText) findViewById(R.id.etSendmessage);
        etSendmessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves editor actions to the default handling.
                return false;
            }
        });

        etSendmessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Applies only in text mode. Text present shows Send in place of the voice button.
                // For example, typing the first character gives start 0 and count 1, so Send
                // appears, and clearing the whole field gives start 0 and count 0, so the voice
                // button returns.
                if (etSendmessage.getVisibility() != View.GONE) {
                    if (start > 0 || count > 0) {
                        btnSend.setVisibility(View.VISIBLE);
                        btnInputMessage.setVisibility(View.GONE);
                        btnNewpositionmessageVoice.setVisibility(View.GONE);
                    } else {
                        btnSend.setVisibility(View.GONE);
                        btnInputMessage.setVisibility(View.GONE);
                        btnNewpositionmessageVoice.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etSendmessage.setOnClickListener(this);
        etSendmessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the input closes the emoji panel and the photo popup, then schedules
                // UPDATELAST to scroll the list to its end.
                if (hasFocus) {
                    if (isFace) {
                        isFace = false;
                        llFace.setVisibility(View.GONE);
                    }
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    updateHandler.sendEmptyMessageDelayed(UPDATELAST, 50);
                }
            }
        });
        page_select = (LinearLayout) findViewById(R.id.page_select);
        llFace = (LinearLayout) findViewById(R.id.rlFace);
        ViewPager viewPager = (ViewPager)findViewById(R.id.viewpager);
        viewPagerBuilder = new EmoViewPagerBuilder(mContext, viewPager, etSendmessage, page_select);
        // Touching the list closes the emoji panel, the photo popup, the keyboard and the
        // adapter's popup. Returning false lets the list still scroll.
        mListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isFace) {
                    isFace = false;
                    llFace.setVisibility(View.GONE);
                }
                if (popupWindow != null) {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                }
                hideSoftInput();
                mAdapter.cancelPopuwindow();
                return false;
            }
        });
    }

    // Runs off the main thread while a recording is held. Every 200 ms it adds 0.2 to recordTime
    // and posts an amplitude read to updateHandler, since the image view may only be touched on
    // the main thread. It exits once viewAdded reaches 2 or 4, that is, when the cancel view is
    // shown or stopRecorder has run.
    private Runnable ImgThread = new Runnable() {

        @Override
        public void run() {
            Log.e("afei", "录音线程启动----------");
            // recordTime is reset at the start of each hold, so the 1 s check measures only this
            // press.
            recordTime = 0.0f;
            while (viewAdded != 2 && viewAdded != 4) {
                try {
                    Thread.sleep(200);
                    recordTime = (float) (recordTime + 0.2);
                    if (viewAdded == 2 || viewAdded == 4) {
                        return;
                    }
                    updateHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (ivAudioMc != null) {
                                // The amplitude is read inside the posted runnable on the main
                                // thread, right before the image is updated.
                                voiceValue = mRecorder.getMaxAmplitude();
                                setMcImageView();
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // Pauses other music, records 3GPP output and lowers quality on one device model. The file
    // name is the current time in milliseconds plus FILE_EXTENSION_3GPP. audioPath is kept for
    // sendMessage, or cleared by the release handler.
    private void startRecording() {
        stopAudioPlayback();
        boolean highQuality = true;
        if (Build.MODEL.equals("HTC HD2")) {
            highQuality = false;
        }
        audioName = System.currentTimeMillis() + FILE_EXTENSION_3GPP;
        audioPath = Utils.getAudioPath(audioName);
        mRecorder.startRecording(MediaRecorder.OutputFormat.THREE_GPP, audioPath,
                highQuality, mMaxFileSize);
    }

    private void stopAudioPlayback() {
        // Broadcasts the music service's pause command so other playback stops before recording.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        sendBroadcast(i);
    }

    private void stopRecorder() {
        mRecorder.stop();
        voiceValue = 0.0;
        // Also serves as the stop signal for ImgThread's loop.
        viewAdded = 4;
    }

    // Set by the camera or gallery paths and read by the next sendMessage. photoPath is nulled
    // once a photo message is built.
    private String photoPath,photoName,photoNextPath;
    private int mMaxMsgId = -1;
    // Page counter for getMessageListForChatList. It is 1 for the first page and incremented by
    // each onRefresh.
    private int mPageNum = 1;

    // Binds the adapter first, then resolves the room. A contact comes first, then a room id, then
    // a class id, then the group chat flag. A positive room is saved and loaded, and anything else
    // goes to createRoom.
    public void initData() {

        mAdapter = new ChatMsgViewAdapter(this, messages,mListView);
        mListView.setAdapter(mAdapter);

        memory = (SNSP.SNSPMemory) getIntent().getSerializableExtra("memory");
        clazzId = getIntent().getIntExtra("class_id", 0);
        clazzName = getIntent().getStringExtra("class_name");
        isGroupChat = getIntent().getBooleanExtra("isGroupChat", false);
        roomId = getIntent().getLongExtra("room_id", 0);
        acceptMemoryId = getIntent().getIntExtra("accept_memroy_id", 0);
        FLog.v(LOG_TAG,"1 room id = %d,accept memory id = %d",roomId,acceptMemoryId);
        if (memory != null) {
            acceptMemoryId = memory.getMemoryId();
            // The room is looked up for the contact and can still come back non-positive, which
            // leads to createRoom.
            roomId = DBAdapter.instance(getBaseContext()).getRoomId(mContext, acceptMemoryId);
            Log.v("tag", "roomiiddd=" + roomId + "   =" + acceptMemoryId);
            tvTitle.setText(memory.getName());
        } else if (roomId > 0) {
            Room room = DBAdapter.instance(ChatActivity.this).getRoom(roomId);
            if (room != null) {
                tvTitle.setText(room.roomName);
            }
        } else if (clazzId > 0) {
            // For a class chat the class id also becomes acceptMemoryId. createRoom then receives
            // it as its target with the class flag set.
            roomId = DBAdapter.instance(getBaseContext()).getRoomId(clazzId);
            acceptMemoryId = clazzId;
            tvTitle.setText(clazzName);
        } else if (isGroupChat) {
            roomId = PreManager.instance(mContext).getGroupChatRoomId();
            tvTitle.setText(clazzName);
        }
        FLog.i(LOG_TAG, "room id = %d,accept memory id = %d", roomId, acceptMemoryId);
		// For example, class_id 12 with no stored room leaves roomId not positive, so
		// createRoom(12, true, false) asks the server for a class room.
		if(roomId>0){
			PreManager.instance(mContext).setChatRoomId(roomId);
			updateData();
		}else{
			createRoom(acceptMemoryId, clazzId>0, isGroupChat);
		}
    }

    @Override
    public void onClick(View v) {
        // Every click first closes the adapter's popup. After the switch, the photo popup closes
        // unless Add was tapped, and the emoji panel closes unless the face button was tapped.
        super.onClick(v);
        mAdapter.cancelPopuwindow();
        int id = v.getId();
        switch (id) {
            case R.id.btnAdd:
                initPopuwindow();
                hideSoftInput();
                break;
            case R.id.btnNewpositionmessageFace:
                if (isFace) {
                    isFace = false;
                    llFace.setVisibility(View.GONE);
                } else {
                    hideSoftInput();
                    isFace = true;
                    visibility(false);
                    // The panel appears 100 ms after the keyboard is hidden, through a handler on
                    // the main thread.
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            llFace.setVisibility(View.VISIBLE);
                        }
                    }.sendEmptyMessageDelayed(0, 100);
                }
                break;
            case R.id.etSendmessage:
                updateHandler.sendEmptyMessageDelayed(UPDATELAST, 50);
                break;
            case R.id.btnNewpositionmessageVoice:
                visibility(true);
                break;
            case R.id.btnInputMessage:
                visibility(false);
                break;
            case R.id.btnSend:
                // The field is cleared before sending. sendMessage ignores text made only of
                // newlines, so "\n\n" sends nothing.
                String contString = etSendmessage.getText().toString();
                etSendmessage.setText("");
                sendMessage(contString);
                break;
            case R.id.ivImage:
                Utils.getMultiPhoto(mContext, PHOTOSELECT,8);
                // state is set so onActivityResult treats the result as gallery picks.
                // initPopuwindow here toggles the popup closed.
                state = PHOTOSELECT;
                initPopuwindow();
                break;
            case R.id.ivPhoto:
                photoName = System.currentTimeMillis() + ".jpg";
                // photoPath is where the camera result is expected. onActivityResult later moves
                // it to photoNextPath and writes a smaller copy.
                photoPath = Utils.getPhoto(this, photoName,PHOTO);

                state = PHOTO;
                initPopuwindow();
                break;
            case R.id.btn_dialog1:
            case R.id.btn_dialog2:
            case R.id.btn_dialog3:
                // The three dialog buttons share this path and are told apart by their label. The
                // target row is the position the adapter recorded on long press.
                int position = mAdapter.getLongPressPosition();

                com.bratalix.mobile.data.Message msg = messages.get(position);
                if (((Button) v).getText().equals(getString(R.string.btn_dialog_resend))) {
                    // Resend marks the row as sending locally before the service reports the final
                    // status.
                    msg.sendStatus = SysConstants.MESSAGE_SENDING;
                    reSendMessage(msg.id);
                    mAdapter.notifyDataSetChanged();
                } else if (((Button) v).getText().equals(getString(R.string.btn_dialog_copy))) {
                    Utils.copy(this, msg.content);
                    Toast.makeText(this, R.string.copy_msg, Toast.LENGTH_SHORT).show();
                } else if (((Button) v).getText().equals(getString(R.string.btn_dialog_delete))) {
                    // Delete removes the row from both the database and the list, then refreshes.
                    DBAdapter.instance(this).deleteMessage(msg.id);
                    messages.remove(position);
                    mAdapter.notifyDataSetChanged();
                }

                break;
            case R.id.btnTitleLeft:
                MainActivity.invoke(this, 0);
                finish();
                break;
            default:
                break;
        }

        if (id != R.id.btnAdd) {
            if (popupWindow != null) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        }

        if (id != R.id.btnNewpositionmessageFace) {
            if (isFace) {
                isFace = false;
                llFace.setVisibility(View.GONE);
            }
        }
    }

    // true switches to voice mode: hold-to-talk and keyboard button shown, input and voice toggle
    // hidden, keyboard closed. false switches to text mode, showing the voice toggle only while
    // the input is empty.
    private void visibility(boolean b) {
        if (b) {
            btnInputMessage.setVisibility(View.VISIBLE);
            btnNewpositionmessageVoice.setVisibility(View.GONE);
            btnInputVoice.setVisibility(View.VISIBLE);
            etSendmessage.setVisibility(View.GONE);
            hideSoftInput();
        } else {
            btnInputMessage.setVisibility(View.GONE);
            if (etSendmessage.getText().length() > 0) {
                btnNewpositionmessageVoice.setVisibility(View.GONE);
            } else {
                btnNewpositionmessageVoice.setVisibility(View.VISIBLE);
            }
            btnInputVoice.setVisibility(View.GONE);
            etSendmessage.setVisibility(View.VISIBLE);
        }
    }

    public void hideSoftInput() {
        View v = getWindow().peekDecorView();
        // The keyboard is hidden only when the decor view exists and is attached to a window.
        if (v != null && v.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private static final String FILE_EXTENSION_3GPP = ".amr";
    private String audioName,audioPath;

    // Sends only when there is non-blank text, a pending photo or a pending audio clip. A photo is
    // used first, then audio, then text. messageType is 1 for text, 2 for photo and 3 for audio.
    // The used path is cleared so it is not sent again.
    private void sendMessage(String contString) {
        if ((contString != null && contString.replaceAll("\\n", "").length() > 0) || photoPath != null || audioPath != null) {
            com.bratalix.mobile.data.Message msg = new com.bratalix.mobile.data.Message();
            msg.memoryId = PreManager.instance(this).getCurrentMemoryId();
            msg.roomId = roomId;
            msg.postMemoryId = msg.memoryId;
            // In class chats the message is addressed to the class id instead of acceptMemoryId.
            if(clazzId>0)
                msg.acceptMemoryId = clazzId;
            else
                msg.acceptMemoryId = acceptMemoryId;
            msg.createTime = System.currentTimeMillis();
            msg.type = SysConstants.IMVT_TO_MSG;
            msg.sendStatus = SysConstants.MESSAGE_SENDING;
            if (photoPath != null) {
                msg.messageType = 2;
                msg.fileName = photoName;
                msg.filePath = photoPath;
                msg.nextFilePath = photoNextPath;
                msg.content = "";
                photoPath = null;
            } else if (audioPath != null) {
                msg.messageType = 3;
                msg.fileName = audioName;
                msg.filePath = audioPath;
                FLog.i(LOG_TAG, "audio name =%s,audio path = %s", audioName, audioPath);
                audioPath = null;
                msg.content = "";
            } else {
                msg.messageType = 1;
                msg.content = contString;
            }
            if (clazzId > 0) {
                msg.isClass = 1;
            }
            msg.readStatus = 1;
            FLog.i(LOG_TAG, "send msg room id = %d,post memroy id = %d,accept memory id = %d", msg.roomId, msg.postMemoryId, msg.acceptMemoryId);
            try {
                // The database insert returns the new message's id, which the service uses to send
                // it and report status through mUploadActivity.
                mUpdateService.sendMsg(DBAdapter.instance(mContext).insertMessage(msg));
            } catch (RemoteException e) {
                FLog.e(LOG_TAG, e, "mUploadService.sendMsg");
            }
            if(messages==null) messages=new ArrayList<com.bratalix.mobile.data.Message>();
            // The new message reaches the list on the main thread. This method is also called from
            // the gallery thread and from RecorderReceiver.
            noticeMessage(msg);
        }
    }


    /**
     * 跳转到聊天窗口
     */
    public static void invoke(Activity activity, SNSP.SNSPMemory memory) {
        Intent it = new Intent(activity, ChatActivity.class);
        it.putExtra("memory", memory);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(it);
    }

    // Opens a class or group chat by class id and name. The group flag selects the group room or a
    // teacher room in initData.
    public static void invoke(Activity activity, String className, int class_id, boolean isGroupChat) {
        Intent it = new Intent(activity, ChatActivity.class);
        it.putExtra("class_id", class_id);
        it.putExtra("class_name", className);
        it.putExtra("isGroupChat", isGroupChat);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(it);
    }

    // Opens a known room for a result under MessageActivity.CHAT_MSG_REQUEST_CODE. finish always
    // sets RESULT_OK.
    public static void invoke(Activity activity, long roomId,int acceptMemoryId) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("room_id", roomId);
        intent.putExtra("accept_memroy_id", acceptMemoryId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivityForResult(intent, MessageActivity.CHAT_MSG_REQUEST_CODE);
    }

    // Loads the first page. mMaxMsgId starts at -1 and afterwards holds the id of the last loaded
    // message, which later pages reuse.
    private void updateData() {
        messages.addAll(DBAdapter.instance(mContext).getMessageListForChatList(this, roomId, mPageNum, mMaxMsgId));
    	if(messages.size()>0)mMaxMsgId = messages.get(messages.size()-1).id;
    	FLog.v(LOG_TAG, "max len:"+mMaxMsgId);
    	// Type 0 matches no update code, so this only refreshes, and scrolls when at the bottom.
    	noticeMessage(0);
    }

    // At the bottom, it refreshes and scrolls to the last row. Elsewhere it only refreshes, plus a
    // toast when the update brought new incoming messages.
    private void noticeMessage(final int type){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isLastPosition){
                    mAdapter.notifyDataSetChanged();
                    mListView.setSelection(messages.size() - 1);
                }else{
                    if(type == UPDATE_NEW_MESSAGE){
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(mContext, getString(R.string.chat_see_fount_new_msg), Toast.LENGTH_SHORT).show();
                    }else{
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }
    
   private void noticeMessageSeeFront(){
       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               mAdapter.notifyDataSetChanged();
               Toast.makeText(mContext, getString(R.string.chat_see_fount_new_msg), Toast.LENGTH_SHORT).show();
           }
       });
   }
   
    // The user's own message is appended and always scrolled to, whatever isLastPosition says.
    private void noticeMessage(final com.bratalix.mobile.data.Message message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	messages.add(message);
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(messages.size() - 1);
            }
        });

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only RESULT_OK is handled. A cancelled picker leaves pending paths as they were.
            if (state == PHOTOSELECT) {
                // Gallery picks are copied under FILE_DIR_ROOT with a timestamp prefix, and each
                // is sent as its own message. This runs on a new thread because of the file
                // copies. Each copy sets photoName, photoPath and photoNextPath just before
                // sendMessage reads them.
                final ArrayList<String> paths = data.getStringArrayListExtra("file_next_uris");
                new Thread(){
                    public void run(){
                        if(paths != null){
                            for (String path: paths) {
                                File file = new File(path);
								photoName = System.currentTimeMillis()+"_"+file.getName();
	                            photoPath = SysConstants.FILE_DIR_ROOT + photoName;
	                            try {
			                        Utils.copyFile(path, photoPath);
			                        
			                        photoNextPath = photoPath;
			                        
			                        FLog.e("ChatActivity", "sendMessage()");
			                        sendMessage(null);
				                } catch (IOException e) {
				                    e.printStackTrace();
				                    // nothing was written there, so the next send must not take it
				                    photoPath = null;
				                }
                            }
                        }
                    }
                }.start();
            } else if(state == PHOTO) {
                // The camera file becomes photoNextPath. A reduced copy is written at getSmallPath
                // and becomes photoPath, so the message carries the small file as filePath and the
                // full one as nextFilePath.
                try {
                    photoNextPath = photoPath;
                    photoPath = Utils.getSmallPath(photoNextPath);
                    Utils.saveMyBitmap(Utils.revitionImageSize(photoNextPath, 256), photoPath);
                } catch (IOException e) {
                    FLog.e(LOG_TAG,e,"onActivityResult");
                }
                sendMessage(null);
            }
        }
    }


    // Resets the stored status to sending and the retry count to 0 before asking the service to
    // send the id again.
    public void reSendMessage(int msgId){
        DBAdapter.instance(mContext).updateMessageSendStatus(msgId, SysConstants.MESSAGE_SENDING);
        DBAdapter.instance(mContext).updateMessageSendRetryTimes(msgId, 0);
        try {
            mUpdateService.sendMsg(msgId);
        } catch (RemoteException e) {
            FLog.e(LOG_TAG, e, "reSendMessage");
        }
    }


    // Listens for the recorder's broadcast. When it reports recording has stopped and the clip was
    // kept, isAudio is cleared before sending so a repeated broadcast sends nothing more.
    private class RecorderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("is_recording")) {
                boolean isRecording = intent.getBooleanExtra("is_recording", false);
                FLog.i(LOG_TAG, "RecorderReceiver isRecording = %b", isRecording);
                if (!isRecording) {
                    if(isAudio){
                        isAudio = false;
                        sendMessage(null);
                    }
                }
            } else if (intent.hasExtra("error_code")) {
                intent.getIntExtra("error_code", 0);
            }

        }
    }

    @Override
    protected void onStop() {
        // -1 is the default onNewIntent uses for a missing room id, so no room is marked read
        // then.
        if (roomId != -1) {
            DBAdapter.instance(mContext).updateNewMessageReaded(mContext, roomId);
        }
        super.onStop();
    }
    
	// Pull-to-refresh loads the next older page after a 1 s delay and prepends it. mMaxMsgId, the id
	// of the last message loaded by updateData, is passed with every page.
	@Override
	public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	// The size before prepending, subtracted from the new size, gives how many older
            	// rows arrived. For example, 20 shown and 20 loaded selects row 20, keeping the
            	// old first row at the top.
            	final int size = messages.size();
                messages.addAll(0, DBAdapter.instance(mContext).getMessageListForChatList(ChatActivity.this, roomId, ++mPageNum, mMaxMsgId));
                mAdapter.notifyDataSetChanged();
                Handler handler = new Handler(){

					@Override
					public void handleMessage(Message msg) {
						mListView.setSelectionFromTop(messages.size()-size,0);
					}
               	
                };
                // Selection is applied 1 ms later, after the list has handled the data change.
                handler.sendEmptyMessageDelayed(0, 1);
                // Ends the pull header's refreshing state once the page is in.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        }, 1000);
	}

	@Override
	public void onLoadMore() {
		
	}

    // Asks the server for a room aimed at a class, at the teacher room, or at a contact, in that
    // order. On success it stores the room and marks it current. On failure it shows a network
    // toast and closes the screen.
    private void createRoom(int targetId, boolean isClass,final boolean isTeacherRoom){
		SNSP.SNSPRoomMaterial.Builder builder = SNSP.SNSPRoomMaterial.newBuilder();
		if(isClass){
			builder.setTargetClazzId(targetId);
		}else if(isTeacherRoom){
		    builder.setTeacherRoom(true);
		}else{
			builder.setTargetMemoryId(targetId);
		}
		BrataLixAsyncClient client = new BrataLixAsyncClient(mContext, new BrataLixAsyncClient.AsyncTcpListener() {

			@Override
			public void startListener() {
				// A loading indicator is shown while the request runs and dismissed in both
				// outcomes.
				showLoading();
			}

			@Override
			public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
				// The response is parsed as an SNSPRoom.
				return SNSP.SNSPRoom.getDefaultInstance();
			}

			@Override
			public void finishListener(com.google.protobuf.Message response) {
				dismissLoading();
				SNSP.SNSPRoom sRoom = (SNSP.SNSPRoom)response;
				roomId = sRoom.getRoomId();
				PreManager.instance(mContext).setChatRoomId(roomId);
                // Room type stored locally: 2 for a teacher room, 1 when the server returns a
                // class id, otherwise 0.
                int roomType = 0;
                if (isTeacherRoom) {
                    roomType = 2;
                } else if(sRoom.getTargetClazzId()>0){
                    roomType = 1;
                }
                DBAdapter.instance(mContext).insertRoom(sRoom.getRoomId(), sRoom.getTargetClazzId(), sRoom.getRoomName(),roomType);
				// A teacher room's id is saved as the group room. Other rooms get the recipient
				// recorded as a room member.
				if (isTeacherRoom) {
				    PreManager.instance(mContext).setGroupRoomId(roomId);
				} else {
				    DBAdapter.instance(mContext).insertRoomMemory(mContext,sRoom.getRoomId(), acceptMemoryId);
				}
	    			FLog.i(LOG_TAG, "creatte room finishListener room id = %d,is clazz = %d",sRoom.getRoomId(),sRoom.getTargetClazzId());
			}

			@Override
			public void failedListener(Throwable error) {
                FLog.e(LOG_TAG, error, "create room failedListener");
				dismissLoading();
				Toast.makeText(mContext, R.string.net_slowly, Toast.LENGTH_SHORT).show();
				finish();
			}

		});

		// Sent as the "room-create" command carrying the built material.
		client.postData("room-create", builder.build());
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A first Back press returns to MainActivity and closes this screen. Returning true
        // consumes it. Other keys get the default handling.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        	MainActivity.invoke(this, 0);
            finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
