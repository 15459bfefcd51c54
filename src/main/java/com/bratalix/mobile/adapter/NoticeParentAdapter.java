/*
 * Binds notice messages to list rows, choosing an image, audio or text layout by messageType and
 * filling the sender name and head picture from the Memory that DBAdapter returns for
 * msg.acceptMemoryId. Tapping a text row or its name area marks the notice read in the database,
 * broadcasts a count update, opens NotifyDetailActivity and then reports the read to the server
 * through readNotice. Per-position flags in mapMore decide whether a text row shows one line at
 * the fixed item height or grows to fit its text. Long-pressing text records the row position,
 * which callers read back through getLongPressPosition, and shows a copy/cancel button dialog.
 */
package com.bratalix.mobile.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andruby.logutils.FLog;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.SNSPVoid;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.NoticeMsgTabActivity;
import com.bratalix.mobile.ui.NotifyDetailActivity;
import com.bratalix.mobile.ui.UserInfoActivity;
import com.bratalix.mobile.util.ExpressionUtil;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.PlayAudioBgView;
import com.bratalix.mobile.view.PlayAudioView;
import com.bratalix.mobile.view.RoundAngleImageView;
import com.bratalix.mobile.view.WebImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeParentAdapter extends ArrayAdapter<Message> {
	/**
	 * Row height in pixels from R.dimen.parent_notice_item_height, applied to rl on every bind
	 * unless the row is expanded.
	 */
	private int originHeight;
	/**
	 * Resting horizontal offset of rl, set to 3dp in pixels by the constructor; recycled rows
	 * whose rl sits at a negative x are animated back to it.
	 */
	private float rlOffsetX = 0;
	private PopupWindow popupWindow;
	private String activityString;
	private ArrayList<String> fileUris = new ArrayList<String>();
	/**
	 * Position to expanded flag; a missing key counts as collapsed.
	 */
	private Map<Integer, Boolean> mapMore = new HashMap<Integer, Boolean>();
	private LayoutInflater mInflater;
	private ListView listView;

	private BaseActivity mBaseActivity;
	private MyImageLoadingListener imageLoadingListener;
	/**
	 * Position of the last long-pressed text row, kept for getLongPressPosition.
	 */
	private int mLongPressPosition;
	private String strCopy;

	public NoticeParentAdapter(BaseActivity activity, List<Message> messages,
			ListView lv) {
		super(activity, 0, messages);
		new MyImageLoadingListener(this);
		mBaseActivity = activity;
		// dip2px turns 3dp into pixels for this screen's density.
		rlOffsetX = Utils.dip2px(activity, 3);
		mInflater = LayoutInflater.from(activity);
		// Collects each initial message's nextFileUri, skipping nulls.
		for (Message msg : messages) {
			if (msg.nextFileUri != null) {
				fileUris.add(msg.nextFileUri);
			}
		}

		this.listView = lv;
		originHeight = activity.getResources().getDimensionPixelSize(
				R.dimen.parent_notice_item_height);
	}

	/**
	 * Drops only the expansion flag stored under that position key.
	 */
	public void removeItem(int position) {
		mapMore.remove(position);
	}

	/**
	 * 销毁popupwindow
	 */
	public void cancelPopuwindow() {
		// Dismisses only when a popup exists and is still on screen.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public void setFromActivity(String fromActivity) {
		activityString = fromActivity;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		final Message msg = getItem(position);
		
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.notice_item_parent_view,
					null);
			viewHolder = new ViewHolder();

			viewHolder.rl = (RelativeLayout) convertView.findViewById(R.id.rl);
			viewHolder.llChatcontentLeft = (LinearLayout) convertView
					.findViewById(R.id.llChatcontentAudio);
			viewHolder.tvSendTimeL = (TextView) convertView
					.findViewById(R.id.tvSendtime);
			viewHolder.wivHeadL = (RoundAngleImageView) convertView
					.findViewById(R.id.ivUserhead);
			viewHolder.tvContentL = (TextView) convertView
					.findViewById(R.id.tvChatcontent);
			viewHolder.tvAudioTimeL = (TextView) convertView
					.findViewById(R.id.tvAudioTime);
			viewHolder.wivContentL = (WebImageView) convertView
					.findViewById(R.id.wivChatcontentl);
			viewHolder.pavAudioBgL = (PlayAudioBgView) convertView
					.findViewById(R.id.pavAudioBg);
			viewHolder.pavAudioL = (PlayAudioView) convertView
					.findViewById(R.id.pavAudio);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tvName);

			viewHolder.tvRightName = (TextView) convertView
					.findViewById(R.id.tvRightName);

			viewHolder.isNew = (ImageView) convertView
					.findViewById(R.id.tvHintNum);
			viewHolder.llNameContent = (LinearLayout) convertView
					.findViewById(R.id.llNameContent);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled row may still be shifted left (x below zero); it is slid back to
			// rlOffsetX so the new item does not appear displaced.
			if (ViewHelper.getX(convertView.findViewById(R.id.rl)) < 0) {
				ViewPropertyAnimator.animate(convertView.findViewById(R.id.rl))
						.translationX(rlOffsetX);
			}
		}

		// The row view's id becomes its current list position.
		convertView.setId(position);

		ViewGroup.LayoutParams lp = convertView.getLayoutParams();
		if (lp != null) {
			// Resets the height so a recycled row does not keep an earlier item's size.
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			convertView.setLayoutParams(lp);
		}
	
		// Starts every row collapsed at originHeight; the text branch below replaces this with
		// wrap-content height when mapMore marks the position expanded.
		viewHolder.rl
				.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, originHeight));

		// Matches one or more CJK ideographs between square brackets; ExpressionUtil uses it on
		// msg.content together with the small face size in pixels.
		String regular = "\\[[\u4E00-\u9FFF]+\\]";
		int size = mBaseActivity.getResources().getDimensionPixelSize(
				R.dimen.chat_small_face_size);
		SpannableString spannableString = ExpressionUtil
				.getExpressionString(mBaseActivity, msg.content, regular, size);
		
		// memory may be null. The row then shows default_head, no name and no head click.
		final Memory memory = DBAdapter.instance(mBaseActivity).getMemory(
				msg.acceptMemoryId);

		// Names are cleared first so a recycled row never shows the previous sender when memory or
		// its name is null.
		viewHolder.tvName.setText("");
		viewHolder.tvRightName.setText("");
		if (memory != null) {
			if (memory.name != null) {
				viewHolder.tvName.setText(memory.name);
				viewHolder.tvRightName.setText(memory.name);
			}
			// The sex-based default head is shown at once with corner radius 15; when headMinUri
			// is present the ImageLoader later replaces it, using the same default while loading,
			// for an empty URI and on failure.
			Bitmap bitmap = BitmapFactory.decodeResource(
					mBaseActivity.getResources(),
					Utils.getDefaultHead(mBaseActivity, memory.sex));
			viewHolder.wivHeadL.setImageBitmap(Utils.roundCorners(bitmap,
					viewHolder.wivHeadL, 15));
			if (!TextUtils.isEmpty(memory.headMinUri)) {
				ImageLoader loader = ImageLoader.getInstance();
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.showImageOnLoading(
								Utils.getDefaultHead(mBaseActivity, memory.sex))
						.showImageForEmptyUri(
								Utils.getDefaultHead(mBaseActivity, memory.sex))
						.showImageOnFail(
								Utils.getDefaultHead(mBaseActivity, memory.sex))
						.displayer(
								new RoundedBitmapDisplayer(15))
						.cacheOnDisk(true).considerExifParams(false);
				loader.displayImage(memory.headMinUri, viewHolder.wivHeadL,
						builder.build(), imageLoadingListener);
			}

			// Tapping the head opens that member's UserInfoActivity.
			viewHolder.wivHeadL.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(memory.memoryId);
				}
			});

		} else {
			viewHolder.wivHeadL
					.setImageResource(R.drawable.default_head);
			// Removes a head click listener left from a recycled row that had a Memory.
			viewHolder.wivHeadL.setOnClickListener(null);
		}
		
		// readStatus 0 means unread and shows the new badge.
		if (msg.readStatus == 0) {
			viewHolder.isNew.setVisibility(View.VISIBLE);
			
		} else {
			viewHolder.isNew.setVisibility(View.GONE);
		}

		// Cleared here so image and audio rows do not keep a long-press listener set when the view
		// last held a text row.
		viewHolder.tvContentL.setOnLongClickListener(null);
		// Type 2 is an image notice: the image view loads msg.fileUri with default_img as
		// placeholder and the text view stays INVISIBLE, still taking space in the layout.
		if (msg.messageType == 2) {
			viewHolder.tvRightName.setVisibility(View.VISIBLE);
			viewHolder.tvName.setVisibility(View.GONE);
			viewHolder.wivContentL.setVisibility(View.VISIBLE);
			viewHolder.pavAudioL.setVisibility(View.GONE);
			viewHolder.pavAudioBgL.setVisibility(View.GONE);
			viewHolder.tvContentL.setVisibility(View.INVISIBLE);
			viewHolder.tvAudioTimeL.setVisibility(View.GONE);
			// #00000000 has alpha zero, so the bubble background is fully transparent.
			viewHolder.llChatcontentLeft.setBackgroundColor(Color
					.parseColor("#00000000"));

			ImageLoader loader = ImageLoader.getInstance();
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.showImageOnLoading(R.drawable.default_img)
					.showImageForEmptyUri(R.drawable.default_img)
					.showImageOnFail(R.drawable.default_img)
					.displayer(
							new RoundedBitmapDisplayer(15)).cacheOnDisk(true)
					.considerExifParams(false);
			loader.displayImage(msg.fileUri, viewHolder.wivContentL,
					builder.build(), imageLoadingListener);
		} else if (msg.messageType == 3) {
			viewHolder.llChatcontentLeft
					.setBackgroundResource(R.drawable.msg_receive_bg);
			viewHolder.tvRightName.setVisibility(View.VISIBLE);
			viewHolder.tvName.setVisibility(View.GONE);
			viewHolder.wivContentL.setVisibility(View.GONE);
			viewHolder.pavAudioL.setVisibility(View.VISIBLE);
			viewHolder.pavAudioBgL.setVisibility(View.VISIBLE);
			viewHolder.tvContentL.setVisibility(View.INVISIBLE);
			viewHolder.tvAudioTimeL.setVisibility(View.VISIBLE);

			// Stops any animation left running on the player from a recycled row.
			viewHolder.pavAudioL.stopDrawable();
			// Audio is bound only when the local file exists; otherwise the row drops the path and
			// time a recycled row had. An audioTime of 0 is read from the file once and cached on
			// the message.
			if (msg.filePath != null && new File(msg.filePath).exists()) {
				if (msg.audioTime == 0) {
					msg.audioTime = Utils.getVoiceTime(msg.filePath);
				}
				viewHolder.pavAudioL.setAudioPath(msg.filePath);
				viewHolder.tvAudioTimeL.setText(Utils.toTime(msg.audioTime));

				// The integer resource is read as a dp value and converted to pixels for the bar's
				// minimum width.
				int minWidth = Utils
						.dip2px(mBaseActivity,
								mBaseActivity
										.getResources()
										.getInteger(
												R.integer.audio_play_view_min_padding_width));
				// Integer division passes whole units, so an audioTime of 4500 gives 4.
				viewHolder.pavAudioBgL.setAudioDuration(
						msg.audioTime / 1000, minWidth);
			} else {
				viewHolder.pavAudioL.setAudioPath(null);
				viewHolder.tvAudioTimeL.setText("");
			}
		} else if (msg.messageType == 0 || msg.messageType == 1) {
			viewHolder.tvName.setVisibility(View.VISIBLE);
			viewHolder.tvRightName.setVisibility(View.GONE);
			viewHolder.wivContentL.setVisibility(View.GONE);
			viewHolder.pavAudioL.setVisibility(View.GONE);
			viewHolder.pavAudioBgL.setVisibility(View.GONE);
			viewHolder.tvContentL.setVisibility(View.VISIBLE);
			viewHolder.tvAudioTimeL.setVisibility(View.GONE);
			viewHolder.llChatcontentLeft.setBackgroundColor(Color
					.parseColor("#00000000"));
			// An expanded row gets up to 500 lines and a wrap-content rl, undoing the fixed height
			// set above; otherwise one line at originHeight.
			if (mapMore.get(position) != null && mapMore.get(position)) {
				viewHolder.tvContentL.setMaxLines(500);
				viewHolder.rl
						.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT));
			} else {
				viewHolder.tvContentL.setMaxLines(1);
			}
         
			viewHolder.tvContentL.setText(spannableString);

			// The view's tag is the row position.
			viewHolder.tvContentL.setTag(position);
			viewHolder.tvContentL
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View view) {
							// Returning true consumes the long press so no click follows it.
							showLongPressDialog(position);
							return true;
						}
					});

			viewHolder.tvContentL.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both read fields are set to 1, persisted, and notifyDataSetChanged redraws
					// the list so the unread badge disappears before leaving the screen.
					msg.readStatus = msg.message_read = 1;
					DBAdapter.instance(mBaseActivity).updateNoticeReadStatus(msg.id,
							msg.message_read);

					notifyDataSetChanged();
					
					Intent intent = new Intent();
					// Lets whatever listens for update_new_notify_count refresh its unread count.
					intent.setAction("update_new_notify_count");
					mBaseActivity.sendBroadcast(intent);

					Intent it = new Intent(mBaseActivity,
							NotifyDetailActivity.class);
					it.putExtra("notice", msg);
					
					// The member id comes from the Memory when one was found, otherwise from
					// msg.acceptMemoryId, and 0 when that value prints as "null".
					int memory_id = 0;
					
					if(memory == null){
						
						if( String.valueOf(msg.acceptMemoryId).equalsIgnoreCase("null"))
						{
							memory_id = 0;
						}
						else
						{
							
							memory_id = msg.acceptMemoryId;
						}
					
					}
					else{	
					  memory_id = memory.memoryId;
					}
					
					it.putExtra("memory_id",memory_id);
					// An empty name is sent when no Memory row was found.
					it.putExtra("memory_name", memory == null ? "" : memory.name);

					mBaseActivity.startActivity(it);
					
					// Runs after the detail screen starts; the server call completes
					// asynchronously.
					readNotice(msg); 
				}
			});

			FLog.e("NoticeParentAdapter", "tvContentL setOnClickListener ="+position);
		}

		viewHolder.tvSendTimeL.setText(Utils.getDateTime(mBaseActivity,
				msg.createTime));

		// The name area repeats the same read, broadcast and open steps as the text tap, but is
		// bound for every message type, including image and audio rows.
		viewHolder.llNameContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				msg.readStatus = msg.message_read = 1;
				DBAdapter.instance(mBaseActivity).updateNoticeReadStatus(msg.id,
						msg.message_read);

				notifyDataSetChanged();
				
				Intent intent = new Intent();
				intent.setAction("update_new_notify_count");
				mBaseActivity.sendBroadcast(intent);

				Intent it = new Intent(mBaseActivity,
						NotifyDetailActivity.class);
				it.putExtra("notice", msg);
				
				int memory_id = 0;
				
				if(memory == null){
					
					if( String.valueOf(msg.acceptMemoryId).equalsIgnoreCase("null"))
					{
						memory_id = 0;
					}
					else
					{
						
						memory_id = msg.acceptMemoryId;
					}
				
				}
				else{	
				  memory_id = memory.memoryId;
				}
				
				it.putExtra("memory_id",memory_id);
				it.putExtra("memory_name", memory == null ? "" : memory.name);

				mBaseActivity.startActivity(it);
				
				readNotice(msg);
			}
		});

		return convertView;
	}

	private void readNotice(final Message msg) {
		// The request carries only the server-side msgId, not the local database id.
		SNSP.SNSPMessage.Builder builder = SNSP.SNSPMessage.newBuilder();
		builder.setMessageId(msg.msgId);

		BrataLixAsyncClient asyncClient = new BrataLixAsyncClient(mBaseActivity,
				new BrataLixAsyncClient.AsyncTcpListener() {

					@Override
					public void startListener() {
					}

					@Override
					public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
						// The server reply is parsed as the empty SNSPVoid.Void message.
						return SNSPVoid.Void.getDefaultInstance();
					}

					@Override
					public void finishListener(com.google.protobuf.Message response) {
						Log.v("tag", "reand successs");
						
						// On success message_read is written to the database again; readStatus is
						// left as the click set it.
						msg.message_read = 1;
						DBAdapter.instance(mBaseActivity).updateNoticeReadStatus(msg.id,
								msg.message_read);
					}

					// A failed request changes nothing locally; the click has already marked the
					// notice read.
					@Override
					public void failedListener(Throwable error) {
					}
				});
		// Posts the request to the message-read endpoint through BrataLixAsyncClient.
		asyncClient.postData("message-read", builder.build());
	}

	/**
	 * Redraws the whole list each time an image load completes, so rows rebind with the loaded
	 * picture.
	 */
	private class MyImageLoadingListener extends SimpleImageLoadingListener {
		private NoticeParentAdapter mAdapter;

		public MyImageLoadingListener(NoticeParentAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		public RelativeLayout rl;
		public ImageView isNew;
		public ImageView ivState;
		public LinearLayout llChatcontentLeft;
		public TextView tvContentL;
		public TextView tvAudioTimeL;
		public TextView tvSendTimeL;
		public RoundAngleImageView wivHeadL;
		public WebImageView wivContentL;
		public PlayAudioBgView pavAudioBgL;
		public PlayAudioView pavAudioL;
		public TextView tvName;
		public TextView tvRightName;
		public LinearLayout llNameContent;
	}

	/**
	 * True only when the TextView has been laid out and its last line has ellipsized characters;
	 * with no layout yet it returns false.
	 */
	private boolean hasEllipse(TextView tv) {
		Layout textLayout = tv.getLayout();
		if (textLayout != null) {
			int lines = textLayout.getLineCount();
			if (lines > 0) {
				int ellipsisCount = textLayout.getEllipsisCount(lines - 1);
				if (ellipsisCount > 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Opens UserInfoActivity for the given member id and marks it as entered from the notice
	 * detail screen.
	 */
	private void startActivity(int memory_id){
		Intent it = new Intent(mBaseActivity, UserInfoActivity.class);
		it.putExtra("memory_id", memory_id);
		it.putExtra("come_from", UserInfoActivity.NOTICE_DETAIL_ACTIVITY);
		mBaseActivity.startActivity(it);
	}
	
	private void showLongPressDialog(int position){
		mLongPressPosition = position;
		// When NoticeMsgTabActivity is running, the dialog is shown by this activity's parent,
		// which is cast to BaseActivity; otherwise by this activity itself.
		if(NoticeMsgTabActivity.isExist){
			((BaseActivity)mBaseActivity.getParent()).showBtnDialog(new String[]{mBaseActivity.getString(R.string.btn_dialog_copy),mBaseActivity.getString(R.string.btn_cancel)});

		}else{
			mBaseActivity.showBtnDialog(new String[]{mBaseActivity.getString(R.string.btn_dialog_copy),mBaseActivity.getString(R.string.btn_cancel)});
		}
	}
	
	/**
	 * Returns the position stored by the last long press, or 0 if none has happened yet.
	 */
	public int getLongPressPosition() {
		return mLongPressPosition;
	}
}
