/*
 * Composes and sends one notice to several selected members or classes, as text, emoji, photos or
 * a voice recording. The launcher's extras fill the member header in initData. Each send goes
 * through sendMessage, which builds a Message, stores it with DBAdapter, shows it as the only list
 * row and hands it to SendNotice. For photos and voice, SendNotice first asks for upload tokens,
 * uploads every file, then posts "notice-add"; text is posted at once. The outcome is written to
 * the database and posted to updateHandler, which closes the screen once the notice is finished.
 * Voice input is driven by the touch listener, the shared viewAdded state, the ImgThread polling
 * loop, the refresh overlay windows and RecorderReceiver.
 */
package com.bratalix.mobile.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.ChatMsgViewAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.recorder.Recorder;
import com.bratalix.mobile.service.ChatService;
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

import org.json.JSONObject;

/**
 * 多人通知发送界面
 * 
 */
public class MuilteNoticeActivity extends BaseActivity implements Recorder.OnStateChangedListener, XListView.IXListViewListener {
	/**
	 * What codes for updateHandler. SendNotice posts UPDATE_NEW_MESSAGE_STATUS with the local
	 * message id in arg1 after both success and failure.
	 */
	private final static int UPDATE_NEW_MESSAGE_STATUS = 1001;
	private final static int UPDATE_NEW_MESSAGE = 1000;
	/**
	 * Request codes given to Utils when picking or shooting photos. onActivityResult branches on
	 * the state field rather than on requestCode, so state must be set each time one of these is
	 * started.
	 */
	private final static int PHOTO = 104;
	private final static int PHOTOSELECT = 105;
	private XListView mListView;
	private ChatMsgViewAdapter mAdapter;
	private List<Message> messages = new ArrayList<>();
	private EditText etSendmessage;
	private Button btnSend;
	private Button btnNewpositionmessageFace;// 表情
	private Button btnNewpositionmessageVoice;// 语音
	private Button btnAdd;// 添加
	private Button btnInputMessage;// 输入文本
	private Button btnInputVoice;// 语音输入
	private LinearLayout page_select;
	private LinearLayout llFace; // 表情布局
	private Button btnTitleRight;
	private LinearLayout mBtnBack;
	private PopupWindow popupWindow; // 弹出选择图片
	/**
	 * A non-null photoPath, photoPaths or audioPath means an attachment is waiting. sendMessage
	 * takes photos first, then audio, then text, and clears the path it used.
	 */
	private String photoName, photoPath, photoNextPath, audioName, audioPath;
	private ImageView ivPhoto, ivImage;
	private int state;
	private float yStart;
	private float yend;
	private boolean isFace = false;// 是否显示表情
	private TextView tvTitle, tvMembers;
	private EmoViewPagerBuilder viewPagerBuilder;
	private View audioView;// 语音
	private View audioCancelView;// 取消
	private Recorder mRecorder;
	/**
	 * Overlay state described above refresh. The UI thread writes it, and the ImgThread loop reads
	 * it to decide when to stop.
	 */
	private int viewAdded = 0;
	private long mMaxFileSize = -1L;
	private Thread recordThread;
	/**
	 * Static and reset at the start of each ImgThread run. ACTION_UP reads it to reject short
	 * recordings.
	 */
	private static float recordTime = 0.0f;
	private static double voiceValue = 0.0;
	private boolean isAudio = false;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;

	private RecorderReceiver recorderReceiver; // 广播
	private long roomId; // 通讯室Id
	private ArrayList<Integer> selectIds;
	private ArrayList<String> selectNames;
	/**
	 * The notice built by the latest sendMessage. sendNotice always hands this field to
	 * SendNotice, and so does reSendMessage through it.
	 */
	private Message msg; // 每次发送的通知
	private int selectCount;
	private ArrayList<String> photoPaths;// 多图选择
	/**
	 * clazzId is not assigned anywhere in this class, so it keeps 0, and sendMessage's clazzId >
	 * -1 test marks each notice isClass = 1.
	 */
	private int clazzId, acceptMemoryId;
	private String clazzName;
	private ArrayList<Integer> selectClazzIds;
	private String count;
	private SNSP.SNSPMemory memory;

	/**
	 * Passed unchanged to getMessageList in onRefresh.
	 */
	private int mMaxMsgId = -1;

	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread even
	 * when SendNotice's network callbacks post from elsewhere.
	 */
	private final Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_NEW_MESSAGE:
				DBAdapter.instance(mContext).getNewMessage(PreManager.instance(mContext).getCurrentMemoryId(), roomId);
				// Appends the unread messages of the current member in roomId, then marks the room
				// read so they are not added again on the next update.
				messages.addAll(DBAdapter.instance(mContext).getNewMessage(PreManager.instance(mContext).getCurrentMemoryId(), roomId));
				DBAdapter.instance(mContext).updateNewMessageReaded(mContext, roomId);
				noticeMessage();
				break;
			case UPDATE_NEW_MESSAGE_STATUS:
				// The status is re-read from the database rather than taken from the sender. The
				// loop walks from the end because new rows are appended last.
				int status = DBAdapter.instance(mContext).getMessageSendStatus(msg.arg1);
				int size = messages.size();
				for (int i = size - 1; i >= 0; i--) {
					Message message = messages.get(i);
					if (message.id == msg.arg1) {
						messages.get(i).sendStatus = status;
						// A finished notice closes the screen. The return skips noticeMessage
						// because the activity is going away.
						if (status == SysConstants.MESSAGE_FINISH) {
							sendBroadcast(new Intent("action_notices_finish"));
							finish();
							return;
						}
						break;
					}
				}
				noticeMessage();
				break;
			default:
				break;
			}
		}
	};

	private Runnable ImgThread;
	{
		// Polls every 200 ms and adds 0.2 s to recordTime, until viewAdded is 2 (cancel view
		// shown) or 4 (recording stopped). ACTION_UP rejects recordings under 1 s, which is about
		// five ticks.
		ImgThread = new Runnable() {
			@Override
			public void run() {
				recordTime = 0.0f;
				while (viewAdded != 2 && viewAdded != 4) {
					try {
						Thread.sleep(200);
						recordTime += 0.2;
						if (viewAdded != 2 && viewAdded != 4) {
							// The amplitude is read and the image changed on the UI thread through
							// updateHandler, once per 200 ms tick.
							updateHandler.post(new Runnable() {
								@Override
								public void run() {
									if (ivAudioMc != null) {
										voiceValue = mRecorder.getMaxAmplitude();
										setMcImageView();
									}
								}
							});
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

	}

	private ImageView ivAudioMc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_layout);
		// Set up before initData creates the ChatMsgViewAdapter.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));
		// initView must run before initData, which fills tvMembers, btnTitleRight and mListView.
		initView();
		initData();
		initRecorder();
		initViewImage();
		MobclickAgent.onEvent(this, "active", UmengData.sendStar);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// getIntent is not replaced here, so finish and initData still read the intent that first
		// started the screen.
		roomId = intent.getLongExtra("room_id", -1);
		acceptMemoryId = intent.getIntExtra("accept_memroy_id", -1);
		DBAdapter.instance(this).updateNewMessageReaded(this, roomId);
		Utils.cancelNotice(this, ChatService.NEW_MESSAGE_NOTICE_ID);
		super.onNewIntent(intent);
	}

	// 初始化录音器
	private void initRecorder() {
		mRecorder = new Recorder(this);
		mRecorder.setOnStateChangedListener(this);
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.soundrecorder.broadcast");
		recorderReceiver = new RecorderReceiver();

		// Released in finish or onDestroy, whichever runs first.
		registerReceiver(recorderReceiver, filter);
	}

	private void initViewImage() {
		audioView = LayoutInflater.from(this).inflate(R.layout.audio_view, null);
		ivAudioMc = (ImageView) audioView.findViewById(R.id.ivChatcontentl);
		audioCancelView = LayoutInflater.from(this).inflate(R.layout.audio_cancel_view, null);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// TYPE_APPLICATION draws above the activity with its token and needs no permission.
		// FLAG_NOT_FOCUSABLE leaves key input with the activity.
		layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
		layoutParams.gravity = Gravity.CENTER;
	}

	// 0audioView隐藏 1显示audioView隐藏audioCancelView 3显示audioView
	// 2显示audioCancelView隐藏audioView 4audioCancelView隐藏
	private void refresh() {
		// Example press: ACTION_DOWN sets 0 and this adds audioView, giving 1. Dragging 80 px up
		// sets 2, which removes audioView and adds the cancel view. Further moves set 4, which
		// updates the cancel view and goes back to 2. Dragging back down turns 2 into 1: case 1
		// removes the cancel view, sets 0 and calls itself to add audioView again. Small moves
		// turn 1 into 3, which only updates the layout.
		switch (viewAdded) {
		case 0:
			ivAudioMc.setImageResource(R.drawable.record_animate_01);
			windowManager.addView(audioView, layoutParams);
			viewAdded = 1;
			break;
		case 1:
			removeView(false);
			viewAdded = 0;
			refresh();
			break;
		case 2:
			removeView(true);
			windowManager.addView(audioCancelView, layoutParams);
			break;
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

	// 更改录音振幅动画
	private void setMcImageView() {
		// Maps the recorder amplitude to one of seven frames; 2000, for example, shows frame 03. A
		// value on a boundary such as 400, or between 800 and 1200, matches no branch and leaves
		// the last frame shown.
		if (voiceValue < 400.0) {
			ivAudioMc.setImageResource(R.drawable.record_animate_01);
		} else if (voiceValue > 400.0 && voiceValue < 800.0) {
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

	/**
	 * 语音出界隐藏
	 */
	public void removeView(boolean isAudio) {
		// The parameter shadows the field of the same name. true removes the recording overlay and
		// false removes the cancel overlay.
		if (isAudio) {
			windowManager.removeView(audioView);
		} else {
			windowManager.removeView(audioCancelView);
		}

	}

	@Override
	public void onStateChanged(int state) {
	}

	@Override
	public void onError(int error) {
		getResources();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The skin index picks drawables by name with index + 1 as the suffix; skin 3 uses
		// "btn_key_normal4". Index 0 keeps the layout defaults.
		int skinSelecte = getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
		if (skinSelecte > 0) {
			btnInputMessage.setBackgroundResource(getResources().getIdentifier("btn_key_normal" + (skinSelecte + 1), "drawable", getPackageName()));
			mBtnBack.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector" + (skinSelecte + 1), "drawable", getPackageName()));
		}
		// Ten colours, so the stored skin index has to fall in 0 to 9 to index this array below.
		int[] imgId = { R.color.skin_text1, R.color.skin_text2, R.color.skin_text3, R.color.skin_text4, R.color.skin_text5, R.color.skin_text6, R.color.skin_text7, R.color.skin_text8, R.color.skin_text9, R.color.skin_text10 };
		int selecte2 = getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		// 设置背景
		if (selecte2 == 9) {
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin10", "drawable", getPackageName()));
		} else if (selecte2 == 8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin9", "drawable", getPackageName()));
		} else {
			rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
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
		// A screen destroyed without finish (a rotation) still holds the receiver.
		if (recorderReceiver != null) {
			unregisterReceiver(recorderReceiver);
			recorderReceiver = null;
		}
		MobclickAgent.onEvent(this, "active", UmengData.sendEnd);
	}

	@Override
	public void finish() {
		// The receiver registered in initRecorder is removed here, or in onDestroy when the screen
		// goes without finish(). The null check keeps a second release from unregistering twice.
		if (recorderReceiver != null) {
			unregisterReceiver(recorderReceiver);
			recorderReceiver = null;
		}
		// Stops any voice playback and clears the stored chat room id before leaving.
		new PlayAudioView(mContext).stopPlayer();
		PreManager.instance(mContext).setChatRoomId(0);
		// When the launcher set "from" to true, MainActivity is opened again on the way out.
		if (getIntent().getBooleanExtra("from", false)) {
			startActivity(new Intent(this, MainActivity.class));
		}
		// Callers that used the room overload of invoke, which starts with request code 2000, get
		// RESULT_OK.
		setResult(RESULT_OK);
		super.finish();
	}

	/**
	 * The first call builds and shows the popup. Later calls toggle it, so the ivImage and ivPhoto
	 * handlers call this to close it after a choice.
	 */
	private void initPopuwindow() {
		if (popupWindow == null) {
			ViewGroup myView = (ViewGroup) getLayoutInflater().inflate(R.layout.chat_popwindow_view, null);
			ivPhoto = (ImageView) myView.findViewById(R.id.ivPhoto);
			ivImage = (ImageView) myView.findViewById(R.id.ivImage);
			TextView tvPhoto = (TextView) myView.findViewById(R.id.tvPhoto);
			TextView tvImage = (TextView) myView.findViewById(R.id.tvImage);
			// 弹出选中背景
			LinearLayout bgLayout = (LinearLayout) myView.findViewById(R.id.pop_layout);
			// Same skin lookup as onResume. Index 0 keeps the layout's own images and colours.
			int selecte = getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
			int[] imgId = { R.color.skin_text1, R.color.skin_text2, R.color.skin_text3, R.color.skin_text4, R.color.skin_text5, R.color.skin_text6, R.color.skin_text7, R.color.skin_text8, R.color.skin_text9, R.color.skin_text10 };
			if (selecte > 0) {
				// 设置图片
				ivPhoto.setImageResource(getResources().getIdentifier("btn_msg_photo_selector" + (selecte + 1), "drawable", getPackageName()));
				ivImage.setImageResource(getResources().getIdentifier("btn_msg_image_selector" + (selecte + 1), "drawable", getPackageName()));
				bgLayout.setBackgroundResource(getResources().getIdentifier("photo_img_select_bg" + (selecte + 1), "drawable", getPackageName()));
				tvPhoto.setTextColor(getResources().getColor(imgId[selecte]));
				tvImage.setTextColor(getResources().getColor(imgId[selecte]));
			}
			ivPhoto.setOnClickListener(this);
			ivImage.setOnClickListener(this);
			popupWindow = new PopupWindow(myView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.showAsDropDown(btnAdd, -Utils.dip2px(mContext, 2), Utils.dip2px(mContext, 20));
		} else {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				popupWindow.showAsDropDown(btnAdd, -Utils.dip2px(mContext, 2), Utils.dip2px(mContext, 20));
			}
		}
	}

	public void initView() {
		tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
		tvTitle.setText(getString(R.string.notice_muilte));
		tvMembers = (TextView) findViewById(R.id.tvMembers);
		mListView = (XListView) findViewById(R.id.lvChat);
		LinearLayout all_view = (LinearLayout) findViewById(R.id.all_view);
		// 设置背景图片(聊天天界面通用)
		int selecte = getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_talk_bg", 0);
		LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.rlBottom);
		if (selecte > 0) {
			all_view.setBackgroundResource(getResources().getIdentifier("ic_talk_bg" + (selecte + 1), "drawable", getPackageName()));
		} else {
			all_view.setBackgroundColor(Color.WHITE);
		}
		// Both pull gestures are turned off on this list.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		btnTitleRight = (Button) findViewById(R.id.btnTitleRight);
		btnTitleRight.setBackgroundColor(Color.parseColor("#00000000"));
		mBtnBack = (LinearLayout) findViewById(R.id.btnTitleLeft);
		int skinSelecte = getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
		mBtnBack.setOnClickListener(this);
		// 设置键盘按钮
		btnInputMessage = (Button) findViewById(R.id.btnInputMessage);
		if (skinSelecte > 0) {
			btnInputMessage.setBackgroundResource(getResources().getIdentifier("btn_key_normal" + (skinSelecte + 1), "drawable", getPackageName()));
			mBtnBack.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector" + (skinSelecte + 1), "drawable", getPackageName()));
		}
		btnInputMessage.setOnClickListener(this);
		// 设置添加按钮
		btnAdd = (Button) findViewById(R.id.btnAdd);
		if (skinSelecte > 0) {
			btnAdd.setBackgroundResource(getResources().getIdentifier("btn_add_selector" + (skinSelecte + 1), "drawable", getPackageName()));
			bottomLayout.setBackgroundResource(getResources().getIdentifier("tab_bg" + (skinSelecte + 1), "drawable", getPackageName()));
			bottomLayout.setPadding(20, 0, 20, 0);
		} else {
			bottomLayout.setBackgroundResource(getResources().getIdentifier("tab_bg", "drawable", getPackageName()));
			bottomLayout.setPadding(20, 0, 20, 0);
		}
		btnAdd.setOnClickListener(this);
		// 设置发送按钮
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
		// 设置语音输入按钮
		btnNewpositionmessageVoice = (Button) findViewById(R.id.btnNewpositionmessageVoice);
		if (skinSelecte > 0) {
			btnNewpositionmessageVoice.setBackgroundResource(getResources().getIdentifier("btn_audio_selector" + (skinSelecte + 1), "drawable", getPackageName()));
		}
		btnNewpositionmessageVoice.setOnClickListener(this);
		// 设置表情输入按钮
		btnNewpositionmessageFace = (Button) findViewById(R.id.btnNewpositionmessageFace);
		btnNewpositionmessageFace.setOnClickListener(this);
		// 语音输入
		btnInputVoice = (Button) findViewById(R.id.btnInputVoice);
		if (skinSelecte > 0) {
			btnNewpositionmessageFace.setBackgroundResource(getResources().getIdentifier("btn_face_selector" + (skinSelecte + 1), "drawable", getPackageName()));
		}
		// The listener returns false, so the button's own touch handling still runs after each
		// event.
		btnInputVoice.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("static-access")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// startRecording creates audioPath before the amplitude thread starts and the
				// overlay appears.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					yStart = event.getY();
					startRecording();
					recordThread = new Thread(ImgThread);
					recordThread.start();
					viewAdded = 0;
					refresh();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Moving up 80 pixels or more cancels the recording. The view removed is the
					// one currently added (1 the recording view, 2 the cancel view), since the
					// release point may differ from the last move.
					isAudio = yStart - event.getY() < 80;
					removeView(viewAdded == 1);
					// Clearing audioPath keeps sendMessage from sending the file. A false isAudio
					// keeps RecorderReceiver from sending it when recording stops.
					if (!isAudio) {
						audioPath = null;
					} else if (recordTime < 1.0) {
						Toast.makeText(mContext, getString(R.string.time_short), Toast.LENGTH_SHORT).show();
						audioPath = null;
						isAudio = false;
					}
					// stopRecorder also sets viewAdded to 4, which ends the ImgThread loop.
					stopRecorder();
					recordThread = null;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					yend = event.getY();
					// Screen y grows downward, so a drag up of more than 80 px gives a difference
					// below -80, the same limit ACTION_UP uses.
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
				return false;
			}
		});
		etSendmessage = (EditText) findViewById(R.id.etSendmessage);
		etSendmessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});
		etSendmessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the send button while the field has text and the voice button when it is
				// empty. Deleting the last char of "ab" gives start 1 and count 0, which still
				// shows send; clearing "a" gives start 0 and count 0, which shows voice.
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
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		etSendmessage.setOnClickListener(this);
		etSendmessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the text field closes the emoji panel and the photo popup.
				if (hasFocus) {
					if (isFace) {
						isFace = false;
						llFace.setVisibility(View.GONE);
					}
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			}
		});
		page_select = (LinearLayout) findViewById(R.id.page_select);
		llFace = (LinearLayout) findViewById(R.id.rlFace);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPagerBuilder = new EmoViewPagerBuilder(mContext, viewPager,etSendmessage, page_select);
	}

	// 开始录音
	private void startRecording() {
		// Broadcasts a pause command to music players so they don't play over the recording.
		stopAudioPlayback();
		boolean isHighQuality = true;
		// The HTC HD2 model records in lower quality.
		if (Build.MODEL.equals("HTC HD2")) {
			isHighQuality = false;
		}
		// The name is the current time in milliseconds plus ".amr", and the file is recorded with
		// the THREE_GPP output format.
		audioName = System.currentTimeMillis() + FILE_EXTENSION_3GPP;
		audioPath = Utils.getAudioPath(audioName);
		mRecorder.startRecording(android.media.MediaRecorder.OutputFormat.THREE_GPP, audioPath, isHighQuality, mMaxFileSize);
	}

	private static final String FILE_EXTENSION_3GPP = ".amr";
	/**
	 * 8 * 5 * 4 * 1024 gives 163840.
	 */
	public static final int BITRATE_3GPP = 8 * 5 * 4 * 1024;

	private void stopAudioPlayback() {
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		sendBroadcast(i);
	}

	// 结束录音
	private void stopRecorder() {
		mRecorder.stop();
		voiceValue = 0.0;
		viewAdded = 4;
	}

	public void initData() {
		mAdapter = new ChatMsgViewAdapter(this, messages, mListView);
		mAdapter.setFromActivity("MuilteNoticeActivity");
		mListView.setAdapter(mAdapter);
		// Only the list overload of invoke puts these extras, so with other launchers selectNames
		// is null and the member header stays hidden.
		selectIds = getIntent().getIntegerArrayListExtra("selectIds");
		selectClazzIds = getIntent().getIntegerArrayListExtra("selectClazzIds");
		selectNames = getIntent().getStringArrayListExtra("selectNames");
		selectCount = getIntent().getIntExtra("selectCount", 0);
		if (selectNames != null) {
			// Joins up to 49 names with spaces and stops early once the text passes 170 chars.
			// With 60 names it shows names 0 to 48 and adds " ... ..."; with exactly 50 it shows
			// all 50 and adds nothing.
			StringBuffer sb = new StringBuffer(selectNames.get(0));
			int total = selectNames.size();
			if (total > 50) {
				total = 49;
			}
			for (int i = 1; i < total; i++) {
				sb.append(" " + selectNames.get(i));
				if (sb.toString().length() > 170) {
					break;
				}
			}
			if(selectNames.size() > 50 ||sb.toString().length() > 170) {
				sb.append(" ... ...");
			}
			tvMembers.setVisibility(View.VISIBLE);
			tvMembers.setText(sb.toString());
			// The title button shows the selection count given by the launcher, which may differ
			// from the number of names.
			btnTitleRight.setText(String.format(getString(R.string.btn_person), selectCount));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		// After this switch, any click other than btnAdd closes the popup, and any click other
		// than the face button closes the emoji panel.
		switch (id) {
		case R.id.btnAdd:// 下拉框
			initPopuwindow();
			hideSoftInput();
			break;
		case R.id.btnNewpositionmessageFace: // 显示表情
			if (isFace) {
				isFace = false;
				llFace.setVisibility(View.GONE);
			} else {
				hideSoftInput();
				isFace = true;
				llFace.setVisibility(View.VISIBLE);
				visibility(false);
			}
			break;
		case R.id.btnNewpositionmessageVoice:
			visibility(true);
			break;
		case R.id.btnInputMessage:
			visibility(false);
			break;
		case R.id.btnSend:
			sendMessage();
			break;
		case R.id.ivImage:// 图片
			// state tells onActivityResult to read a list of picked files; the initPopuwindow call
			// then closes the open popup.
			Utils.getMultiPhoto(mContext, PHOTOSELECT, 1);
			state = PHOTOSELECT;
			initPopuwindow();
			break;
		case R.id.ivPhoto:// 拍照
			// The camera writes to photoPath; onActivityResult later turns it into a full and a
			// small copy.
			photoName = System.currentTimeMillis() + ".jpg";
			photoPath = Utils.getPhoto(this, photoName, PHOTO);
			state = PHOTO;
			initPopuwindow();
			break;
		case R.id.btn_dialog1:
		case R.id.btn_dialog2:
		case R.id.btn_dialog3:
			// The three dialog buttons are told apart by their text, not by their id. The row is
			// the one the adapter recorded on long press.
			int position = mAdapter.getLongPressPosition();
			Message msg = messages.get(position);
			if (((Button) v).getText().equals(getString(R.string.btn_dialog_resend))) {
				msg.sendStatus = SysConstants.MESSAGE_SENDING;
				reSendMessage(msg.id);
				mAdapter.notifyDataSetChanged();
			} else if (((Button) v).getText().equals(getString(R.string.btn_dialog_copy))) {
				Utils.copy(this, msg.content);
				Toast.makeText(this, R.string.copy_msg, Toast.LENGTH_SHORT).show();
			} else if (((Button) v).getText().equals(getString(R.string.btn_dialog_delete))) {
				DBAdapter.instance(this).deleteMessage(msg.id);
				messages.remove(position);
				mAdapter.notifyDataSetChanged();
				// Waits 100 ms after the list change, then selects the row above the deleted one.
				new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						mListView.setSelection(position - 1);
					}
				}.sendEmptyMessageDelayed(0, 100);
			}
			break;
		case R.id.btnTitleLeft:
			// Opens MainActivity with 2 before closing; finish may start MainActivity as well when
			// "from" is set.
			MainActivity.invoke(this, 2);
			finish();
			break;
		}
		if (id != R.id.btnAdd) {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
		if (id != R.id.btnNewpositionmessageFace) {
			if (isFace) {
				isFace = false;
				llFace.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * true switches to voice mode with the hold-to-talk button; false goes back to the text field
	 * and shows the voice button only when the field is empty.
	 */
	private void visibility(boolean show) {
		if (show) {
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
		// The decor view and its token may not exist yet, and the keyboard is only hidden when
		// both are there.
		View v = getWindow().peekDecorView();
		if (v != null && v.getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	private void sendMessage() {
		String contString = etSendmessage.getText().toString();
		// Text counts only if something other than line breaks is left. A waiting photo or audio
		// file is sent even with an empty field; typed text is then cleared but not sent.
		if (contString.replaceAll("\\n", "").length() > 0 || photoPath != null || photoPaths != null || audioPath != null) {
			msg = new Message();
			msg.memoryId = PreManager.instance(this).getCurrentMemoryId();
			msg.postMemoryId = msg.memoryId;
			msg.message_type = 2;
			msg.memory_ids = selectIds;
			msg.clazz_ids = selectClazzIds;
			msg.createTime = System.currentTimeMillis();
			msg.type = SysConstants.IMVT_TO_MSG;
			msg.sendStatus = SysConstants.MESSAGE_SENDING;
			if (photoPath != null || photoPaths != null) {
				msg.messageType = 2;
				msg.fileName = photoName;
				msg.filePath = photoPath;
				msg.nextFilePath = photoNextPath;
				// For a multi-photo send the first path names the message, and the whole list goes
				// to SendNotice for upload.
				if (photoPaths != null && photoPaths.size() > 0) {
					msg.filePath = photoPaths.get(0);
					msg.nextFilePath = msg.filePath;
					msg.fileName = new File(msg.filePath).getName();
				}
				msg.content = "";
				msg.photoPaths = photoPaths;
				// The paths are cleared after use, so the next send does not pick up the same files.
				photoPath = null;
				photoPaths = null;
			} else if (audioPath != null) {
				msg.messageType = 3;
				msg.fileName = audioName;
				msg.filePath = audioPath;
				audioPath = null;
				msg.content = "";
			} else {
				msg.messageType = 1;
				msg.content = contString;
			}
			if (clazzId > -1) {
				msg.isClass = 1;
			}
			msg.readStatus = 1;
			etSendmessage.setText("");
			if (messages == null) {
				messages = new ArrayList<Message>();
			}
			// The database id becomes msg.id, which the adapter's progress calls and the status
			// handler use to find this row.
			msg.id = DBAdapter.instance(mContext).insertMessage(msg);
			// The list shows only the notice being sent now.
			messages.clear();
			messages.add(msg);
			noticeMessage();
			sendNotice();
		}
	}

	private void sendNotice() {
		// Static flag so NoticeMsgActivity reloads when it is shown again.
		NoticeMsgActivity.needRefresh = true;// 为了刷新界面
		new SendNotice(msg).start();
	}

	// 通知
	public static void invoke(Activity activity, SNSP.SNSPMemory memory) {
		Intent it = new Intent(activity, MuilteNoticeActivity.class);
		it.putExtra("memory", memory);
		// Each invoke overload sets these same two flags on its intent.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(it);
	}

	// class和class_name没有实质性用途
	public static void invoke(Activity activity, String className, int class_id) {
		Intent it = new Intent(activity, MuilteNoticeActivity.class);
		it.putExtra("class_id", class_id);
		it.putExtra("class_name", className);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(it);
	}

	public static void invoke(Activity activity, long roomId, int acceptMemoryId) {
		Intent intent = new Intent(activity, MuilteNoticeActivity.class);
		intent.putExtra("room_id", roomId);
		intent.putExtra("accept_memroy_id", acceptMemoryId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Started for a result with request code 2000; finish sets RESULT_OK.
		activity.startActivityForResult(intent, 2000);
	}

	public static void invoke(Activity activity, ArrayList<Integer> selectClazzIds, ArrayList<Integer> selectIds, ArrayList<String> selectNames, int selectCount) {
		Intent intent = new Intent(activity, MuilteNoticeActivity.class);
		// Fills the extras that initData reads for the header and that sendMessage attaches as
		// recipients.
		intent.putIntegerArrayListExtra("selectIds", selectIds);
		intent.putIntegerArrayListExtra("selectClazzIds", selectClazzIds);
		intent.putStringArrayListExtra("selectNames", selectNames);
		intent.putExtra("selectCount", selectCount);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	private void noticeMessage() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled pick or shot sends nothing.
		if (resultCode == RESULT_OK) {
			if (state == PHOTOSELECT) {
				// Picked files come back under "file_next_uris" and are sent at once.
				photoPaths = data.getStringArrayListExtra("file_next_uris");
				if (photoPaths != null) {
					sendMessage();
				}
			} else if (state == PHOTO) {
				try {
					// The camera file becomes the full image, resized in place. A small copy made
					// with 120 is written to a second path, and only the full image is put in
					// photoPaths for upload.
					photoNextPath = photoPath;
					photoPath = Utils.getSmallPath(photoNextPath);
					Utils.saveMyBitmap(Utils.revitionImageSize(photoNextPath), photoNextPath);
					Utils.saveMyBitmap(Utils.revitionImageSize(photoNextPath, 120), photoPath);
					photoPaths = new ArrayList<String>();
					photoPaths.add(photoNextPath);
					sendMessage();
				} catch (IOException e) {
					// No picture was made, so nothing is sent and the next send must not take it.
					photoPath = null;
				}
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 重发
	public void reSendMessage(int message_id) {
		DBAdapter.instance(mContext).updateMessageSendStatus(message_id, SysConstants.MESSAGE_SENDING);
		sendNotice();
	}

	@Override
	protected void onStop() {
		// roomId is -1 only when onNewIntent received no room_id extra; that case is skipped.
		if (roomId != -1) {
			DBAdapter.instance(mContext).updateNewMessageReaded(mContext, roomId);
		}
		super.onStop();
	}

	@SuppressLint("NewApi")
	@Override
	public void onRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				float y = mListView.getScaleY();
				int size = messages.size();
				messages.addAll(0, DBAdapter.instance(mContext).getMessageList(MuilteNoticeActivity.this, roomId, ++mPageNum, mMaxMsgId));
				mAdapter.notifyDataSetChanged();
				mListView.setSelectionFromTop(messages.size() - size, (int) y);
				mListView.stopRefresh();
				mListView.stopLoadMore();
			}
		}, 1000);
	}

	@Override
	public void onLoadMore() {
	}

	private int mPageNum = 1;

	private class RecorderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a stop report matters here. isAudio is cleared before sending, so a repeated
			// stop broadcast cannot send the same recording twice.
			if (intent.hasExtra("is_recording")) {
				boolean isRecording = intent.getBooleanExtra("is_recording", false);
				if (!isRecording) {
					if (isAudio) {
						isAudio = false;
						sendMessage();
					}
				}
			} else if (intent.hasExtra("error_code")) {
				intent.getIntExtra("error_code", 0);
			}
		}
	}

	/**
	 * 发送通知
	 */
	class SendNotice implements BrataLixAsyncClient.AsyncTcpListener {
		private BrataLixAsyncClient client = null;
		private Message message;
		private String uri = "notice-add";
		private ArrayList<String> filePaths = new ArrayList<String>();
		private ArrayList<String> keys = new ArrayList<String>();
		private int finishedCount;

		public SendNotice(Message message) {
			this.message = message;
			client = new BrataLixAsyncClient(mContext, this);
		}

		/**
		 * Type 2 uploads every photo path and type 3 the audio file before posting. Types 1 and 0
		 * post at once; any other type starts no request.
		 */
		public void start() {
			if (message.messageType == 2) {
				filePaths.addAll(message.photoPaths);
				getToken();
			} else if (message.messageType == 3) {
				filePaths.add(message.filePath);
				getToken();
			} else if (message.messageType == 1 || message.messageType == 0) {
				post();
			}
		}

		/**
		 * Sends only the base names of the files. finishListener pairs the i-th token in the reply
		 * with filePaths.get(i), so the reply must keep this order and count.
		 */
		private void getToken() {
			uri = "file-upload-token-list";
			SNSP.SNSPStringList.Builder builder = SNSP.SNSPStringList.newBuilder();
			for (int i = 0; i < filePaths.size(); i++) {
				builder.addValues(new File(filePaths.get(i)).getName());
			}
			client.postData(uri, builder.build());
		}

		private void post() {
			uri = "notice-add";
			SNSP.SNSPNotice.Builder builder = SNSP.SNSPNotice.newBuilder();
			// memory_ids comes from the selectIds extra, which only the list launcher gives; the
			// generated addAll rejects null.
			if (message.memory_ids != null) {
				builder.addAllMemoryIds(message.memory_ids);
			}
			if (message.clazz_ids != null) {
				builder.addAllClazzIds(message.clazz_ids);
			}

			// Attachments are the keys of the uploads that succeeded. If every upload failed the
			// list is empty, and the notice is reported as failed instead of posted.
			if (message.messageType == 2) {
				if (keys.size() > 0) {
					builder.addAllAttachmentFileKeyOrUrls(keys);
				} else {
					failedListener(new Exception("no keys").getCause());
					return;
				}
			} else if (message.messageType == 1
					|| message.messageType == 0) {
				// getBytes with no argument encodes with the platform default charset.
				builder.setContent(ByteString.copyFrom(message.content.getBytes()));
			} else if (message.messageType == 3) {
				if (keys.size() > 0) {
					builder.addAllAttachmentFileKeyOrUrls(keys);
				} else {
					failedListener(new Exception("no keys").getCause());
					return;
				}
			}

			// The material type is looked up from the same number as messageType.
			builder.setMaterialType(SNSP.SNSPMaterialType.valueOf(message.messageType));
			client.postData(uri, builder.build());
		}

		@Override
		public void startListener() {
			Log.v("tag", "startListener==");
		}

		/**
		 * Successes and failures both count. post therefore runs once, after the last upload ends,
		 * carrying only the keys that succeeded.
		 */
		private boolean allFinished() {
			return finishedCount == filePaths.size();
		}

		private void doPostFile(String token, final String key, Uri uri) {
			IO.putFile(mContext, token, key, uri, new PutExtra(), new JSONObjectRet() {
				@Override
				public void onProcess(long current, long total) {
					if (mAdapter != null) {
						// 512 of 1024 bytes gives 50. A full upload shows 99 until the server
						// accepts the notice and finishListener sets 100.
						int progress = (int) ((current * 100) / total);
						mAdapter.updateSendProgress(message.id, progress == 100 ? 99 : progress);
					}
				}

				@Override
				public void onSuccess(JSONObject obj) {
					finishedCount++;
					keys.add(key);
					if (allFinished()) {
						post();
					}

				}

				@Override
				public void onFailure(Exception ex) {
					finishedCount++;
					if (allFinished()) {
						post();
					}
				}
			});
		}

		@Override
		public void finishListener(com.google.protobuf.Message response) {
			// A token reply starts one upload per file and returns. The notice itself is posted
			// later from the upload callbacks.
			if (uri.equals("file-upload-token-list")) {
				SNSP.SNSPFileTokenResultList tokenResult = (SNSP.SNSPFileTokenResultList) response;
				int count = tokenResult.getValuesCount();
				for (int i = 0; i < count; i++) {
					String token = tokenResult.getValues(i).getToken();
					String key = tokenResult.getValues(i).getKey();
					File f = new File(filePaths.get(i));
					if (message.messageType == 2) {
						// Photos are uploaded from the file that Utils.putNetPicFile returns
						// instead of the raw path.
						f = Utils.putNetPicFile(mContext, filePaths.get(i));
					}
					doPostFile(token, key, Uri.fromFile(f));
				}
				return;
			}

			if (mAdapter != null) {
				mAdapter.updateSendProgress(message.id, 100);
			}
			SNSP.SNSPNotice notice = (SNSP.SNSPNotice) response;
			// Marks the row finished and stores the server's notice id before telling the handler,
			// which reads the status back and closes the screen.
			DBAdapter.instance(mContext).updateMessageSendStatus(message.id, SysConstants.MESSAGE_FINISH);
			DBAdapter.instance(mContext).updateMessageId(message.id, notice.getNoticeId());
			android.os.Message msg = updateHandler.obtainMessage(UPDATE_NEW_MESSAGE_STATUS);
			msg.arg1 = message.id;
			updateHandler.sendMessage(msg);
		}

		@Override
		public void failedListener(Throwable error) {
			Log.v("tag", "error==" + error);
			DBAdapter.instance(mContext).updateMessageSendStatus(message.id, SysConstants.MESSAGE_FAILED);
			android.os.Message msg = updateHandler.obtainMessage(UPDATE_NEW_MESSAGE_STATUS);
			msg.arg1 = message.id;
			updateHandler.sendMessage(msg);
		}

		@Override
		public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
			return uri.equals("file-upload-token-list") ? SNSP.SNSPFileTokenResultList.getDefaultInstance() : SNSP.SNSPNotice.getDefaultInstance();
		}

	}
}
