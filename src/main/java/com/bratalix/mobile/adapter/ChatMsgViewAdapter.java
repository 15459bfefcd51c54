/*
 * Binds a chat conversation's messages to list rows. Received messages fill the left half of each
 * row and sent messages the right half, while messageType picks text (0 or 1), image (2) or voice
 * (3) content. notifyDataSetChanged rebuilds fileKeys, the image keys handed to the picture
 * viewer, and clears sendViewHashMap. getView then re-registers the progress view of each sending
 * row, so updateSendProgress can write percentages without a rebind. Long presses store the row
 * position for the activity to read back through getLongPressPosition, and a tap on a failed
 * status resends through the hosting activity.
 */
package com.bratalix.mobile.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.LoginUser;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.SNSPVoid;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.ChatActivity;
import com.bratalix.mobile.ui.MuilteNoticeActivity;
import com.bratalix.mobile.ui.NewPicActivity;
import com.bratalix.mobile.ui.UserInfoActivity;
import com.bratalix.mobile.util.ExpressionUtil;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.MessageRoundAngleImageView;
import com.bratalix.mobile.view.PlayAudioBgView;
import com.bratalix.mobile.view.PlayAudioView;
import com.bratalix.mobile.view.WebImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * Rows come from the same list handed to the ArrayAdapter superclass, so getItem(position) and
 * messages.get(position) read the same entries.
 */
public class ChatMsgViewAdapter extends ArrayAdapter<Message> {
	private LayoutInflater mInflater;
	private MyImageLoadingListener imageLoadingListener;
	/**
	 * Scanned by updateSendProgress, notifyDataSetChanged and showLongPressDialog; changes made
	 * through the superclass list also show up here.
	 */
	private List<Message> messages;
	/**
	 * Maps a message id to the upload-progress TextView of the row now showing it. Entries are
	 * added only for sending messages and removed when a row binds as finished or failed, or when
	 * the whole adapter is notified.
	 */
	private HashMap<Integer, TextView> sendViewHashMap = new HashMap<Integer, TextView>();

	/**
	 * Ordered keys of every image message with a non-empty key, rebuilt in notifyDataSetChanged.
	 * The same list is passed to the picture viewer so it can page through all images of the chat.
	 */
	private ArrayList<String> fileKeys = new ArrayList<String>();

	/**
	 * One instance is shared by all image loads started in getView, for head images and received
	 * picture content alike.
	 */
	private class MyImageLoadingListener extends SimpleImageLoadingListener {
		private ChatMsgViewAdapter mAdapter;

		public MyImageLoadingListener(ChatMsgViewAdapter adapter) {
			mAdapter = adapter;
		}

		/**
		 * An image load that finishes after getView triggers a full rebind, which also rebuilds
		 * fileKeys and clears sendViewHashMap. One that finishes inside getView (memory cache,
		 * empty uri) does not, since that rebind would run the same loads again.
		 */
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (!mAdapter.binding)
				mAdapter.notifyDataSetChanged();
		}
	}

	private BaseActivity mChatActivity;
	/**
	 * Minimum audio bubble width in pixels, converted once from a dp resource and passed to every
	 * PlayAudioBgView.setAudioDuration call.
	 */
	private int minWidth;
	/** True while getView runs. */
	private boolean binding;
	/**
	 * Created on the first initPopuwindow call and reused afterwards, so later calls only show or
	 * dismiss it.
	 */
	private PopupWindow popupWindow;

	/**
	 * Acts as a toggle anchored below the given view: the first call builds and shows the popup,
	 * later calls dismiss it when showing and show it again otherwise.
	 */
	private void initPopuwindow(View view) {
		if (popupWindow == null) {
			ViewGroup myView = (ViewGroup) mChatActivity.getLayoutInflater()
					.inflate(R.layout.copy_view, null);
			// The copy button copies whatever strCopy holds at click time, not at popup creation
			// time, then hides the popup.
			myView.findViewById(R.id.btnTitleRight).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Utils.copy(mChatActivity, strCopy);
							Toast.makeText(mChatActivity, R.string.copy_msg, Toast.LENGTH_SHORT).show();
							cancelPopuwindow();
						}
					});
			// Width and height come from integer resources and are used directly as pixel sizes,
			// with no dp conversion.
			popupWindow = new PopupWindow(myView, mChatActivity.getResources()
					.getInteger(R.integer.copy_popup_window_width),
					mChatActivity.getResources().getInteger(
							R.integer.copy_popup_window_heigth));
			popupWindow.showAsDropDown(view, 0, mChatActivity.getResources()
					.getInteger(R.integer.copy_popup_window_drop));
		} else if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(view, 0, mChatActivity.getResources()
					.getInteger(R.integer.copy_popup_window_drop));
		}
	}

	/**
	 * Called while an upload runs. It stores the percentage on the first message with that id, so
	 * a later rebind shows it, and writes it straight into the registered row view if one is
	 * visible. For example, updateSendProgress(42, 30) sets item.progress to 30 and the view text
	 * to "30%".
	 */
	public void updateSendProgress(int messageId,int progress){
        for(Message item : messages){
            if(item.id == messageId){
                item.progress=progress;
                break;
            }
        }
        // No entry means the row is off screen or no longer sending; the stored progress is then
        // shown at the next bind by updateStatus.
        if(sendViewHashMap.get(messageId)!=null)
            sendViewHashMap.get(messageId).setText(progress+"%");
    }

	/**
	 * Does nothing when the popup was never created or is already hidden.
	 */
	public void cancelPopuwindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public ChatMsgViewAdapter(BaseActivity context, List<Message> messages, XListView mListView) {
		super(context, 0, messages);
		this.mChatActivity = context;
		imageLoadingListener = new MyImageLoadingListener(this);
		mInflater = LayoutInflater.from(context);
		this.messages = messages;
		// The resource value is taken as dp and turned into pixels for this screen's density.
		minWidth = Utils.dip2px(context, context.getResources().getInteger(
				R.integer.audio_play_view_min_padding_width));
	}

	/**
	 * Calls the superclass first, then clears both caches. sendViewHashMap is refilled as rows
	 * bind again, and fileKeys is rebuilt from the full list in list order.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		sendViewHashMap.clear();
		fileKeys.clear();
		for (Message msg : messages) {
			// Only image messages contribute. Received images use fileKey, sent images use
			// nextFilePath, matching the key each row's click handler passes to NewPicActivity, so
			// the clicked key is found in the list.
			if (msg.messageType == 2) {
				if (msg.type == SysConstants.IMVT_COM_MSG) {
					if (!TextUtils.isEmpty(msg.fileKey))
						fileKeys.add(msg.fileKey);
				} else {
					if (!TextUtils.isEmpty(msg.nextFilePath))
						fileKeys.add(msg.nextFilePath);
				}
			}
		}
	}

	private String activityString;

	/**
	 * A value of "MuilteNoticeActivity" makes the failed-status resend cast the host to
	 * MuilteNoticeActivity; any other value, including none, casts it to ChatActivity.
	 */
	public void setFromActivity(String activity) {
		activityString = activity;
	}

	/**
	 * Every branch rewrites visibility, text and listeners, because the row may be recycled from a
	 * message of the other side or another type. The binding flag brackets the whole method so
	 * image loads that finish synchronously do not notify the adapter again.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		binding = true;
		final Message msg = getItem(position);
		final ViewHolder viewHolder;
		// Each row layout holds both a left and a right half with the same child ids. Children are
		// looked up inside each half, so both sets are cached once in the ViewHolder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.chatting_item_msg_text,
					null);
			viewHolder = new ViewHolder();
			viewHolder.llChatRight = (LinearLayout) convertView
					.findViewById(R.id.llChatRight); // 自己发的
			viewHolder.llChatLeft = (LinearLayout) convertView
					.findViewById(R.id.llChatLeft); // 对方发的
			viewHolder.llChatcontentRight = (LinearLayout) viewHolder.llChatRight
					.findViewById(R.id.llChatcontent);
			viewHolder.llChatcontentLeft = (LinearLayout) viewHolder.llChatLeft
					.findViewById(R.id.llChatcontent);

			viewHolder.rlTimeL = (RelativeLayout) viewHolder.llChatLeft
					.findViewById(R.id.rlTime);
			viewHolder.tvSendTimeL = (TextView) viewHolder.llChatLeft
					.findViewById(R.id.tvSendtime);
			viewHolder.tvUserNameL = (TextView) viewHolder.llChatLeft
					.findViewById(R.id.tvUsernamel);
			viewHolder.wivHeadL = (MessageRoundAngleImageView) viewHolder.llChatLeft
					.findViewById(R.id.ivUserhead);
			viewHolder.tvProfileL = (TextView) viewHolder.llChatLeft
					.findViewById(R.id.tvProfile);
			viewHolder.tvContentL = (TextView) viewHolder.llChatLeft
					.findViewById(R.id.tvChatcontent);

			viewHolder.tvAudioTimeL = (TextView) viewHolder.llChatLeft
					.findViewById(R.id.tvAudioTime); // 语音时长
			viewHolder.wivContentL = (WebImageView) viewHolder.llChatLeft
					.findViewById(R.id.wivChatcontentl);
			viewHolder.pavAudioBgL = (PlayAudioBgView) viewHolder.llChatLeft
					.findViewById(R.id.pavAudioBg);
			viewHolder.pavAudioL = (PlayAudioView) viewHolder.llChatLeft
					.findViewById(R.id.pavAudio);
			viewHolder.ivReadState = (ImageView) viewHolder.llChatLeft
					.findViewById(R.id.ivReadState); // 未读；已读

			viewHolder.rlTimeR = (RelativeLayout) viewHolder.llChatRight
					.findViewById(R.id.rlTime);
			viewHolder.tvSendTimeR = (TextView) viewHolder.llChatRight
					.findViewById(R.id.tvSendtime);
			viewHolder.tvUserNameR = (TextView) viewHolder.llChatRight
					.findViewById(R.id.tvUsername);
			viewHolder.wivHeadR = (MessageRoundAngleImageView) viewHolder.llChatRight
					.findViewById(R.id.ivUserhead);
			viewHolder.tvProfileR = (TextView) viewHolder.llChatRight
					.findViewById(R.id.tvProfile);
			viewHolder.wivContentR = (WebImageView) viewHolder.llChatRight
					.findViewById(R.id.wivChatcontentr);
			viewHolder.pavAudioR = (PlayAudioView) viewHolder.llChatRight
					.findViewById(R.id.pavAudio);
			viewHolder.pavAudioBgR = (PlayAudioBgView) viewHolder.llChatRight
					.findViewById(R.id.pavAudioBg);
			viewHolder.tvState = (TextView) viewHolder.llChatRight
					.findViewById(R.id.tvState);
			viewHolder.tvUploadProgress = (TextView) viewHolder.llChatRight
					.findViewById(R.id.tvUploadProgress);
			viewHolder.tvContentR = (TextView) viewHolder.llChatRight
					.findViewById(R.id.tvChatcontent);
			viewHolder.tvAudioTimeR = (TextView) viewHolder.llChatRight
					.findViewById(R.id.tvAudioTime);

			viewHolder.noticeBirdImage = (ImageView) convertView.findViewById(R.id.noticeBirdImage);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Reset on every bind; only a received image with message_type 2 turns it back on.
		viewHolder.noticeBirdImage.setVisibility(View.GONE);
		viewHolder.tvContentL.setTextColor(mChatActivity.getResources().getColor(R.color.msg_content));
		// Pattern for expression codes: a run of CJK ideographs (U+4E00 to U+9FFF) inside square
		// brackets; matches are replaced with images of faceSize pixels.
		String faceCode = "\\[[\u4e00-\u9fff]+\\]";
		int faceSize = mChatActivity.getResources().getDimensionPixelSize(R.dimen.chat_face_size);
		SpannableString uiContent = ExpressionUtil.getExpressionString(mChatActivity, msg.content, faceCode, faceSize);
		// A type matching neither constant leaves the row exactly as the recycled view had it.
		if (msg.type == SysConstants.IMVT_COM_MSG) // 收到的消息
		{
			viewHolder.llChatLeft.setVisibility(View.VISIBLE);
			viewHolder.llChatRight.setVisibility(View.GONE); // 隐藏自己发的
			// The background checks message_type for 1 but messageType for 2; every other
			// combination gets the notice background.
			if (msg.message_type == 1) {
				viewHolder.llChatcontentLeft
						.setBackgroundResource(R.drawable.msg_receive_bg);
			} else if (msg.messageType == 2) {
				viewHolder.llChatcontentLeft
						.setBackgroundResource(R.drawable.msg_receive_bg);
			}else {
				viewHolder.llChatcontentLeft
						.setBackgroundResource(R.drawable.bg_notice_receiver);
			}

			// Posts the read report on every bind while message_read is still 2; only a successful
			// response changes it to 1.
			if(msg.message_type == 2 && msg.message_read == 2){
				readNotice(msg);

			}
			// Reads the database on the UI thread for every received row.
			Memory memory = DBAdapter.instance(mChatActivity).getMemory(msg.acceptMemoryId); // 查询收取消息者的昵称等。

			if (memory != null) {
				viewHolder.tvUserNameL.setText(memory.name);
				// A relation name from msg.relativeType takes priority; a null result falls back
				// to the stored profile title.
				String profileTitleResult = Utils.getRelativeName(this.mChatActivity, msg.relativeType);
				viewHolder.tvProfileL.setText(profileTitleResult == null ? memory.profileTitle : profileTitleResult);
			} else {
				viewHolder.tvUserNameL.setText("");
				viewHolder.tvProfileL.setText("");
			}

			// Loading, empty-uri and failure images are all the sex-specific default head, and the
			// bitmap is drawn with rounded corners of radius 15.
			if (memory != null) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true)
						.displayer(new RoundedBitmapDisplayer(15))
						.showImageOnLoading(Utils.getDefaultHead(mChatActivity, memory.sex))
						.showImageForEmptyUri(Utils.getDefaultHead(mChatActivity, memory.sex))
						.showImageOnFail(Utils.getDefaultHead(mChatActivity, memory.sex)).cacheOnDisk(true)
						.considerExifParams(false);
				imageLoader.displayImage(memory.headMinUri, viewHolder.wivHeadL, builder.build(), imageLoadingListener);
			} else
				// 加载头像
				viewHolder.wivHeadL.setImageUrl(null, Utils.getDefaultHead(mChatActivity, SNSP.SNSPSex.kFemale.getNumber()), null);
			viewHolder.wivHeadL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(msg.acceptMemoryId);
				}
			});
			// Only the voice branch sets the bubble's listeners, so those of a row recycled from a
			// voice message are dropped first.
			viewHolder.llChatcontentLeft.setOnClickListener(null);
			viewHolder.llChatcontentLeft.setOnLongClickListener(null);
			// Types 0 and 1 both render as text, and both get the long-press dialog.
			if (msg.messageType == 0
					|| msg.messageType == 1) {
				viewHolder.wivContentL.setVisibility(View.GONE);
				viewHolder.pavAudioL.setVisibility(View.GONE);// 语音
				viewHolder.pavAudioBgL.setVisibility(View.GONE);// 语音
				viewHolder.tvContentL.setVisibility(View.VISIBLE);// 文本
				viewHolder.tvAudioTimeL.setVisibility(View.GONE);// 语音时长
				viewHolder.ivReadState.setVisibility(View.GONE);// 语音未读状态
				viewHolder.tvContentL.setText(uiContent);
				viewHolder.tvContentL
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								showLongPressDialog(position);
								return false;
							}
						});
			} else if (msg.messageType == 2) {
                // Only images with message_type 2 show the notice marker.
                if(msg.message_type == 2){
                    viewHolder.noticeBirdImage.setVisibility(View.VISIBLE);
                }
				viewHolder.wivContentL.setVisibility(View.VISIBLE);
				viewHolder.pavAudioL.setVisibility(View.GONE);// 语音
				viewHolder.pavAudioBgL.setVisibility(View.GONE);// 语音
				viewHolder.tvContentL.setVisibility(View.GONE);// 文本
				viewHolder.tvAudioTimeL.setVisibility(View.GONE);// 语音时长
				viewHolder.ivReadState.setVisibility(View.GONE);// 语音未读状态
				// With an empty fileUri no load is started; the default image replaces what a
				// recycled row showed.
				if (!TextUtils.isEmpty(msg.fileUri)) {
					Log.i("chatlog", "msg.fileUri = " + msg.fileUri);
					ImageLoader imageLoader = ImageLoader.getInstance();
					Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true)
							.displayer(new RoundedBitmapDisplayer(15))
							.showImageOnLoading(R.drawable.default_img)
							.showImageForEmptyUri(R.drawable.default_img)
							.showImageOnFail(R.drawable.default_img).cacheOnDisk(true)
							.considerExifParams(false);
					imageLoader.displayImage(msg.fileUri, viewHolder.wivContentL, builder.build(), imageLoadingListener);
				} else {
					ImageLoader.getInstance().cancelDisplayTask(viewHolder.wivContentL);
					viewHolder.wivContentL.setImageResource(R.drawable.default_img);
				}
				// Opens the viewer at this message's fileKey, which notifyDataSetChanged put into
				// fileKeys when it was non-empty.
				viewHolder.wivContentL.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Log.i("chatlog", "msg.fileKey = " + msg.fileKey);
						NewPicActivity.invoke(mChatActivity, msg.fileKey, true, fileKeys);
					}
				});
				viewHolder.wivContentL
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								showLongPressDialog(position);
								return false;
							}
						});
			} else if (msg.messageType == 3) {
				viewHolder.wivContentL.setVisibility(View.GONE);
				viewHolder.pavAudioL.setVisibility(View.VISIBLE);// 语音
				viewHolder.pavAudioBgL.setVisibility(View.VISIBLE);// 语音
				viewHolder.tvContentL.setVisibility(View.GONE);// 文本
				viewHolder.tvAudioTimeL.setVisibility(View.VISIBLE);// 语音时长
				viewHolder.pavAudioL.setImageResource(R.drawable.audio_playl);
				// The whole bubble forwards taps to the play view, so a tap anywhere on it starts
				// playback.
				viewHolder.llChatcontentLeft
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								viewHolder.pavAudioL.onClick(v);
							}
						});
				viewHolder.llChatcontentLeft
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								showLongPressDialog(position);
								return false;
							}
						});
				// Called before the new path is set so a recycled row does not keep the previous
				// message's playback state.
				viewHolder.pavAudioL.stopDrawable();
				// An audioRead of 0 shows the unread dot; setReadState below receives the same
				// view and message.
				if (msg.audioRead == 0) {
					viewHolder.ivReadState.setVisibility(View.VISIBLE);
				} else {
					viewHolder.ivReadState.setVisibility(View.GONE);
				}
				// new File(null) throws, so audio messages need a non-null filePath. When the file
				// is missing, it is not measured and the row shows the duration already known.
				if (new File(msg.filePath).exists()) {
					if (msg.audioTime == 0)
						msg.audioTime = Utils.getVoiceTime(msg.filePath);
				}
				viewHolder.pavAudioL.setAudioPath(msg.filePath);
				viewHolder.pavAudioL.setReadState(viewHolder.ivReadState, msg);// 设置播放状态
				viewHolder.tvAudioTimeL.setText(Utils.toTime(msg.audioTime));
				// audioTime is in milliseconds for toTime and is divided down to whole seconds for
				// the bubble width, so 4500 gives 4.
				viewHolder.pavAudioBgL.setAudioDuration(msg.audioTime / 1000, minWidth);
			}

			// The first row always shows its time; later rows show it only when their 5-minute
			// bucket differs from the row above.
			if (position == 0) {
				viewHolder.rlTimeL.setVisibility(View.VISIBLE);
				viewHolder.tvSendTimeL.setText(Utils.getDateTime(mChatActivity, msg.createTime));
			} else {
				// 与上一条同在一个 5 分钟区间内时不显示时间
				Message preMsg = getItem(position - 1);
				// Buckets are fixed 300000 ms slots, not gaps between messages. Times 299999 and
				// 300000 fall in buckets 0 and 1 and both show a time, while 300000 and 599999
				// share bucket 1.
				long time1 = preMsg.createTime / 1000 / 60 / 5;
				long time2 = msg.createTime / 1000 / 60 / 5;
				if (time1 == time2) {
					viewHolder.rlTimeL.setVisibility(View.GONE);
				} else {
					viewHolder.tvSendTimeL.setText(Utils.getDateTime(mChatActivity, msg.createTime));
					viewHolder.rlTimeL.setVisibility(View.VISIBLE);
				}
			}

		} else if (msg.type == SysConstants.IMVT_TO_MSG) {
			viewHolder.llChatRight.setVisibility(View.VISIBLE); // 显示自己发的
			viewHolder.llChatLeft.setVisibility(View.GONE);
			Log.i("chatuser", "------------CurrentMemoryId = " + PreManager.instance(mChatActivity).getCurrentMemoryId());
			// The current user is read from the database on each bind of a sent row, by the memory
			// id stored in preferences.
			final LoginUser loginUser = DBAdapter.instance(mChatActivity).getLoginUser(PreManager.instance(mChatActivity).getCurrentMemoryId());
			viewHolder.tvUserNameR.setText(loginUser.name);
			// As on the left side, a relation name wins over the stored profile title; here the
			// relation type is looked up from preferences by login name.
			String title = Utils.getRelativeName(this.mChatActivity, PreManager.instance(mChatActivity).getType(loginUser.loginName));
			viewHolder.tvProfileR.setText(title == null ? loginUser.profileTitle : title);
			viewHolder.wivHeadR.setImageUrl(loginUser.fileKey, Utils.getDefaultHead(mChatActivity, loginUser.sex), this);
			viewHolder.wivHeadR.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the profile of the logged-in user, not of the chat partner.
					startActivity(loginUser.memoryId);
				}
			});
			// Status 2 is final and is never reread. Any other status is fetched from the database
			// on every bind, because sending can finish while the row is off screen. Only a failed
			// status sets a click listener, so one a recycled row carries is dropped first.
			viewHolder.tvState.setOnClickListener(null);
			if (msg.sendStatus != SysConstants.MESSAGE_FINISH) {
				msg.sendStatus = DBAdapter.instance(mChatActivity).getMessageSendStatus(msg.id);
				updateStatus(msg, msg.id, msg.messageType, msg.sendStatus,
						viewHolder.tvState, viewHolder.tvUploadProgress);
			} else {
				// Dropping the entry stops a late updateSendProgress for this id from writing into
				// this row's progress view.
				sendViewHashMap.remove(Integer.valueOf(msg.id));
				viewHolder.tvUploadProgress.setVisibility(View.GONE);
				viewHolder.tvState.setText(R.string.send_success);
				viewHolder.tvState.setTextColor(mChatActivity.getResources()
						.getColor(R.color.tv_send_finished));
			}

			// As on the left side, only the voice branch sets bubble listeners, so earlier ones
			// are cleared here.
			viewHolder.llChatcontentRight.setOnClickListener(null);
			viewHolder.llChatcontentRight.setOnLongClickListener(null);
			if (msg.messageType == 0
					|| msg.messageType == 1) {
				viewHolder.wivContentR.setVisibility(View.GONE);
				viewHolder.tvContentR.setVisibility(View.VISIBLE);
				viewHolder.pavAudioR.setVisibility(View.GONE);
				viewHolder.pavAudioBgR.setVisibility(View.GONE);
				viewHolder.tvAudioTimeR.setVisibility(View.GONE);
				viewHolder.tvContentR.setText(uiContent);
				viewHolder.tvContentR
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								showLongPressDialog(position);
								return false;
							}
						});
			} else if (msg.messageType == 2) {
				// Sent images are drawn from the local file at filePath, while received images are
				// loaded from fileUri.
				viewHolder.wivContentR.setVisibility(View.VISIBLE);
				viewHolder.tvContentR.setVisibility(View.GONE);
				viewHolder.pavAudioR.setVisibility(View.GONE);
				viewHolder.pavAudioBgR.setVisibility(View.GONE);
				viewHolder.tvAudioTimeR.setVisibility(View.GONE);
				viewHolder.wivContentR.setLocalImage(msg.filePath);// 图片
				// Passes nextFilePath, the same value notifyDataSetChanged collected for sent
				// images.
				viewHolder.wivContentR.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						NewPicActivity.invoke(mChatActivity, msg.nextFilePath, true, fileKeys);
					}
				});
				viewHolder.wivContentR
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								showLongPressDialog(position);
								return false;
							}
						});
			} else if (msg.messageType == 3) {
				viewHolder.wivContentR.setVisibility(View.GONE);
				viewHolder.pavAudioR.setVisibility(View.VISIBLE);
				viewHolder.pavAudioBgR.setVisibility(View.VISIBLE);
				viewHolder.tvContentR.setVisibility(View.GONE);
				viewHolder.tvAudioTimeR.setVisibility(View.VISIBLE);
				viewHolder.llChatcontentRight
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								viewHolder.pavAudioR.onClick(v);
							}
						});
				viewHolder.llChatcontentRight
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								showLongPressDialog(position);
								return false;
							}
						});
				// Same lazy duration as on the left side: the file is measured once when audioTime
				// is still 0, and the result is cached on the message.
				viewHolder.pavAudioR.stopDrawable();
				if (new File(msg.filePath).exists()) {
					if (msg.audioTime == 0)
						msg.audioTime = Utils.getVoiceTime(msg.filePath);
				}
				viewHolder.pavAudioBgR.setAudioDuration(
						msg.audioTime / 1000, minWidth);
				viewHolder.pavAudioR.setAudioPath(msg.filePath);
				viewHolder.tvAudioTimeR.setText(Utils.toTime(msg.audioTime));
			}
			// Same 5-minute bucket rule as the left side, applied to the right half's time header.
			if (position == 0) {
				viewHolder.tvSendTimeR.setText(Utils.getDateTime(mChatActivity, msg.createTime));
				viewHolder.rlTimeR.setVisibility(View.VISIBLE);
			} else {
				Message preMsg = getItem(position - 1);
				long time1 = preMsg.createTime / 1000 / 60 / 5;
				long time2 = msg.createTime / 1000 / 60 / 5;
				if (time1 == time2) {
					viewHolder.rlTimeR.setVisibility(View.GONE);
				} else {
					viewHolder.tvSendTimeR.setText(Utils.getDateTime(mChatActivity, msg.createTime));
					viewHolder.rlTimeR.setVisibility(View.VISIBLE);
				}

			}
		}
		// Reset before returning so image loads finishing after this bind trigger a rebind again.
		binding = false;
		return convertView;
	}

	/**
	 * Sends a "message-read" request carrying msg.msgId. Only on success is message_read set to 1
	 * and written to the database; a failure changes nothing, so the next bind sends again.
	 */
	private void readNotice(final Message msg) {
		SNSP.SNSPMessage.Builder builder = SNSP.SNSPMessage.newBuilder();
		builder.setMessageId(msg.msgId);
		BrataLixAsyncClient client = new BrataLixAsyncClient(mChatActivity, new BrataLixAsyncClient.AsyncTcpListener(){
			@Override
			public void startListener() {

			}
			@Override
			public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
				return SNSPVoid.Void.getDefaultInstance();
			}
			@Override
			public void finishListener(com.google.protobuf.Message resultClass) {
				Log.v("tag","reand successs");
				msg.message_read = 1;
				DBAdapter.instance(mChatActivity).updateNoticeRead(msg.id,msg.message_read);
			}
			@Override
			public void failedListener(Throwable t) {

			}
		});
		client.postData("message-read",builder.build());
	}

	/**
	 * Opens UserInfoActivity for the given memory id and marks the chat screen as its origin.
	 */
	private void startActivity(int memoryId) {
		Intent it = new Intent(mChatActivity, UserInfoActivity.class);
		it.putExtra("memory_id", memoryId);
		it.putExtra("come_from", UserInfoActivity.CHAT_ACTIVITY);
		mChatActivity.startActivity(it);
	}

	/**
	 * Caches every child of one row, for both halves, so rebinding avoids repeated findViewById
	 * calls.
	 */
	class ViewHolder {
		public LinearLayout llChatLeft;
		public LinearLayout llChatRight;
		public RelativeLayout rlTimeL;
		public RelativeLayout rlTimeR;
		public TextView tvSendTimeL;
		public TextView tvUserNameL;
		public MessageRoundAngleImageView wivHeadL;
		public TextView tvProfileL;
		public TextView tvContentL;
		public WebImageView wivContentL;
		public TextView tvAudioTimeL;
		public ImageView ivReadState;

		public TextView tvSendTimeR;
		public TextView tvUserNameR;
		public MessageRoundAngleImageView wivHeadR;
		public TextView tvProfileR;
		public TextView tvContentR;
		public WebImageView wivContentR;
		public TextView tvAudioTimeR;

		public TextView tvState;
		private TextView tvUploadProgress;
		public LinearLayout llChatcontentLeft;
		public LinearLayout llChatcontentRight;
		public PlayAudioView pavAudioL;
		public PlayAudioView pavAudioR;
		public PlayAudioBgView pavAudioBgL;
		public PlayAudioBgView pavAudioBgR;
		private ImageView noticeBirdImage; //通知消息的小鸟
	}

	/**
	 * Text placed on the clipboard by the copy popup; it is read only when the copy button is
	 * clicked.
	 */
	private String strCopy;

	/**
	 * Renders one sent message's status. SENDING registers the progress view for
	 * updateSendProgress; FAILED unregisters it and arms the state text as a resend button. Any
	 * other status changes neither view.
	 */
	private void updateStatus(final Message msg, final int msgId, final int messageType, int sendStatus,
			final TextView tvState, final TextView tvUploadProgress) {
        if (sendStatus == SysConstants.MESSAGE_SENDING) {
            sendViewHashMap.put(msg.id, tvUploadProgress);
            // Type 1 messages have no upload percentage, so the view is hidden but still
            // registered.
            if (msg.messageType != 1) { //文本没有进度信息
                tvUploadProgress.setVisibility(View.VISIBLE);
                tvUploadProgress.setText(msg.progress + "%");
            } else {
                tvUploadProgress.setVisibility(View.GONE);
            }
            tvState.setText(R.string.send_ing);
            tvState.setTextColor(mChatActivity.getResources().getColor(
                    R.color.tv_text));

        } else if (sendStatus == SysConstants.MESSAGE_FAILED) {
            // Removed so progress callbacks for this id stop updating the row.
            sendViewHashMap.remove(Integer.valueOf(msg.id));
            tvUploadProgress.setVisibility(View.GONE);
            tvState.setText(R.string.send_failed);
            tvState.setTextColor(mChatActivity.getResources().getColor(
                    R.color.title_red_color));
            // The handler captures the message and the views of this bind, so it acts on this row
            // as it was bound when clicked.
            tvState.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-checking the status means a second tap, after the first switched it to
                    // SENDING, does not resend again.
                    if (msg.sendStatus == SysConstants.MESSAGE_FAILED) {
                        // upload failed
                        msg.sendStatus = SysConstants.MESSAGE_SENDING;
                        // Redraws the row as sending before the resend call, which registers the
                        // progress view for the new upload.
                        updateStatus(msg, msgId, messageType, msg.sendStatus, tvState, tvUploadProgress);
                        // The cast needs the host activity to match setFromActivity: a
                        // MuilteNoticeActivity for that value, a ChatActivity otherwise, or it
                        // throws ClassCastException.
                        if ("MuilteNoticeActivity".equals(activityString)) {
                            ((MuilteNoticeActivity) mChatActivity).reSendMessage(msgId);
                        } else
                            ((ChatActivity) mChatActivity).reSendMessage(msgId);
                    }
                }
            });
        }
    }

	private int mLongPressPosition;

	/**
	 * Stores the position and asks the activity for a button dialog. Labels depend on type and
	 * state: a failed sent type-1 message gets resend, copy, delete and cancel, while a received
	 * image gets only delete and cancel.
	 */
	private void showLongPressDialog(int position) {
		// Out-of-range positions open no dialog and leave the stored position unchanged.
		if (position < messages.size()) {
			mLongPressPosition = position;
			boolean isFailed = false;
			// Resend is offered only for sent messages whose status is FAILED.
			if (messages.get(position).type == SysConstants.IMVT_TO_MSG
					&& messages.get(position).sendStatus == SysConstants.MESSAGE_FAILED)
				isFailed = true;
			// Only messageType 1 offers copy; type 0 text falls to the else branch without it.
			if (messages.get(position).messageType == 1) {
				if (isFailed)
					mChatActivity.showBtnDialog(new String[] {
							mChatActivity.getString(R.string.btn_dialog_resend),
							mChatActivity.getString(R.string.btn_dialog_copy),
							mChatActivity.getString(R.string.btn_dialog_delete), mChatActivity.getString(R.string.btn_cancel) });
				else
					mChatActivity.showBtnDialog(new String[] {
							mChatActivity.getString(R.string.btn_dialog_copy),
							mChatActivity.getString(R.string.btn_dialog_delete), mChatActivity.getString(R.string.btn_cancel) });
			} else {
				if (isFailed)
					mChatActivity.showBtnDialog(new String[] {
							mChatActivity.getString(R.string.btn_dialog_resend),
							mChatActivity.getString(R.string.btn_dialog_delete), mChatActivity.getString(R.string.btn_cancel) });
				else
					mChatActivity.showBtnDialog(new String[] {
							mChatActivity.getString(R.string.btn_dialog_delete), mChatActivity.getString(R.string.btn_cancel) });
			}
		}
	}

	/**
	 * Returns the position from the last long press that opened a dialog, or 0 before any.
	 */
	public int getLongPressPosition() {
		return mLongPressPosition;
	}
}
