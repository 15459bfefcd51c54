package com.bratalix.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.andruby.logutils.FLog;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.bratalix.mobile.R;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.ui.MessageActivity;
import com.bratalix.mobile.util.ExpressionUtil;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.RoundAngleImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation list rows; when MessageActivity.showCard is set, row 0 is the card row and later
 * rows are normal conversations.
 */
public class MessageAdapter extends ArrayAdapter<Message> {

	private Context context;
	private MyImageLoadingListener imageLoadingListener;
	private float rlOffsetX = 0;
	/** True while getView runs. */
	private boolean binding;

	public MessageAdapter(Context ctx,List<Message> msgs) {
		super(ctx, 0, msgs);
        context =ctx;
        imageLoadingListener = new MyImageLoadingListener(this);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		binding = true;
		ViewHolder viewHoler;
		
		if (convertView == null) {
			
			convertView = LayoutInflater.from(context).inflate(R.layout.msg_item_view, null);
			
			viewHoler = new ViewHolder();
			viewHoler.head = (RoundAngleImageView) convertView.findViewById(R.id.ivHeadMsgItem);
			viewHoler.user = (TextView) convertView.findViewById(R.id.tvUserMsgItem);
			viewHoler.content = (TextView) convertView.findViewById(R.id.tvContentMsgItem);
			viewHoler.tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
			viewHoler.time = (TextView) convertView.findViewById(R.id.tvTimeMsgItem);
			viewHoler.tvNewMsgCount = (TextView) convertView.findViewById(R.id.tvNewMsgCount);
			convertView.setTag(viewHoler);
			
		} else {
			viewHoler = (ViewHolder) convertView.getTag();
			// A recycled row whose "rl" view is still slid left is animated back to rlOffsetX, so
			// it doesn't reappear in the swiped state.
			if(ViewHelper.getX(convertView.findViewById(R.id.rl)) < 0){
				ViewPropertyAnimator.animate(convertView.findViewById(R.id.rl)).translationX(rlOffsetX);
			}
		}
		
		// tvInfo is only set in some branches below, so it is cleared first to drop a label left
		// by a recycled row.
		viewHoler.tvInfo.setText("");
		Message msg = this.getItem(position);
		if(MessageActivity.showCard == true){
			if(position == 0){
				viewHoler.user.setText(context.getString(R.string.card_user));
				viewHoler.head.setImageResource(R.drawable.card_icon);
				// A roomId of -999 gives the card row its no-message text, no time and hides the
				// unread counter.
				if(msg.roomId == -999){
					viewHoler.content.setText(context.getString(R.string.card_no_message_show));
					viewHoler.time.setText("");
					viewHoler.tvNewMsgCount.setVisibility(View.GONE);
				}else{
					String key = "";
					try {
						JSONObject json = new JSONObject(msg.content);
						// The summary joins two JSON fields with the part of a third that follows
						// its first space; if a field is missing or the third has no space, the
						// generic card text is used instead.
						key = json.getString("姓名") + json.getString("身份") + json.getString("时间").split(" ")[1];
					} catch (JSONException | ArrayIndexOutOfBoundsException e) {
						Log.i("MessageAdapter","转换json字符串异常...");
						key = context.getString(R.string.card_content);
						e.printStackTrace();
					}
					viewHoler.content.setText(String.format(context.getString(R.string.card_msg_one), key));
					viewHoler.time.setText(Utils.getDateTime(context, msg.createTime));
					long count = DBAdapter.instance(context).getNewMessageCount(context, msg.roomId);
					if(count > 0){
						// Counts above 99 collapse to "···"; for example, 42 shows "42" and 100
						// shows "···". The count is turned into a string because setText(int)
						// would treat it as a resource id.
						viewHoler.tvNewMsgCount.setText(count > 99 ? "···" : count+"");
						viewHoler.tvNewMsgCount.setVisibility(View.VISIBLE);
					}else{
						viewHoler.tvNewMsgCount.setVisibility(View.GONE);
					}
				}
			}else{
				FLog.e("MessageAdapter", "msg.message_type=" + msg.message_type);
				// message_type 2 takes precedence over a sendStatus of 1, so a notice never shows
				// the sending label.
				if (msg.message_type == 2) {
					viewHoler.tvInfo.setText(context.getString(R.string.notice_info));
				} else if (msg.sendStatus == SysConstants.MESSAGE_SENDING) {
					viewHoler.tvInfo.setText(context.getString(R.string.sending_info));
				}
				Memory m = DBAdapter.instance(context).getMemory(msg.acceptMemoryId);
				// roomType 2 and 1 use fixed icons; any other room shows the avatar of the memory
				// named by acceptMemoryId.
				if(msg.roomType == 2){
					viewHoler.head.setImageUrl(null, R.drawable.teacher_icon);
				}else if(msg.roomType == 1){
					viewHoler.head.setImageUrl(null,R.drawable.my_class_icon);
					FLog.i("MessageAdapter", "myClazz=" + PreManager.instance(context)
							.getMyclazz() + " msg.clazzId=" + msg.clazzId);
				}else{
					if(m != null){
						ImageLoader imageLoader = ImageLoader.getInstance();
						// Options are built on each bind; the sex-based default head covers
						// loading, an empty URI and a failed load.
						DisplayImageOptions.Builder dBuilder = new DisplayImageOptions.Builder()
    							.cacheInMemory(true)
    							.displayer(new RoundedBitmapDisplayer(15))
    							.showImageOnLoading(
    									Utils.getDefaultHead(context, m.sex))
    							.showImageForEmptyUri(
    									Utils.getDefaultHead(context, m.sex))
    							.showImageOnFail(
    									Utils.getDefaultHead(context, m.sex))
    							.cacheOnDisk(true).considerExifParams(false);
    					DisplayImageOptions displayImageOptions = dBuilder.build();
    					imageLoader.displayImage(m.headMinUri, viewHoler.head, displayImageOptions, imageLoadingListener);
					}else{
						// With no memory record, the default head for value 1 is shown.
						viewHoler.head
							.setImageUrl(null,
									Utils.getDefaultHead(context, SNSP.SNSPSex.kUnknown.getNumber()));
					}
				}
				
				viewHoler.user.setText(msg.roomName);
				
				// Only messageType 0 to 3 set the preview; any other value leaves the text a
				// recycled row last showed.
				if(msg.messageType == 2){
					viewHoler.content.setText(context.getString(R.string.image));
				}else if(msg.messageType == 1 || msg.messageType == 0){
					// Matches bracketed runs of characters in U+4E00–U+9FFF; ExpressionUtil turns
					// these into inline images sized chat_small_face_size.
					String regularExpression = "\\[[\u4e00-\u9fff]+\\]";
					// The shortened text is written back into msg.content, so the Message held by
					// the adapter is changed too.
					if(msg.content.length() > 50){
						msg.content = msg.content.substring(0, 49);
					}
					int size = context.getResources().getDimensionPixelSize(R.dimen.chat_small_face_size);
					SpannableString spannableString = ExpressionUtil.getExpressionString(context, msg.content, regularExpression, size);
					viewHoler.content.setText(spannableString);
				}else if(msg.messageType == 3){
					viewHoler.content.setText(context.getString(R.string.audio));
				}
				viewHoler.time.setText(Utils.getDateTime(context, msg.createTime));
				long count = DBAdapter.instance(context).getNewMessageCount(context, msg.roomId);
				if(count > 0){
					viewHoler.tvNewMsgCount.setText(count > 99 ? "···" : count+"");
					viewHoler.tvNewMsgCount.setVisibility(View.VISIBLE);
				}else{
					viewHoler.tvNewMsgCount.setVisibility(View.GONE);
				}
			}
		}else{
			FLog.e("MessageAdapter", "msg.message_type=" + msg.message_type);
			if (msg.message_type == 2) {
				viewHoler.tvInfo.setText(context.getString(R.string.notice_info));
			} else if (msg.sendStatus == SysConstants.MESSAGE_SENDING) {
				viewHoler.tvInfo.setText(context.getString(R.string.sending_info));
			}
			Memory m = DBAdapter.instance(context).getMemory(msg.acceptMemoryId);
			if(msg.roomType == 2){
				viewHoler.head.setImageUrl(null, R.drawable.teacher_icon);
			}else if(msg.roomType == 1){
				viewHoler.head.setImageUrl(null,R.drawable.my_class_icon);
				FLog.i("MessageAdapter", "myClazz=" + PreManager.instance(context)
						.getMyclazz() + " msg.clazzId=" + msg.clazzId);
			}else{
				if(m != null){
					ImageLoader imageLoader = ImageLoader.getInstance();
					DisplayImageOptions.Builder dBuilder = new DisplayImageOptions.Builder()
							.cacheInMemory(true)
							.displayer(new RoundedBitmapDisplayer(15))
							.showImageOnLoading(
									Utils.getDefaultHead(context, m.sex))
							.showImageForEmptyUri(
									Utils.getDefaultHead(context, m.sex))
							.showImageOnFail(
									Utils.getDefaultHead(context, m.sex))
							.cacheOnDisk(true).considerExifParams(false);
					DisplayImageOptions displayImageOptions = dBuilder.build();
					imageLoader.displayImage(m.headMinUri, viewHoler.head, displayImageOptions, imageLoadingListener);
				}else{
					viewHoler.head
						.setImageUrl(null,
								Utils.getDefaultHead(context, SNSP.SNSPSex.kUnknown.getNumber()));
				}
			}
			
			viewHoler.user.setText(msg.roomName);
			
			if(msg.messageType == 2){
				viewHoler.content.setText(context.getString(R.string.image));
			}else if(msg.messageType == 1 || msg.messageType == 0){
				String regularExpression = "\\[[\u4e00-\u9fff]+\\]";
				if(msg.content.length() > 50){
					msg.content = msg.content.substring(0, 49);
				}
				int size = context.getResources().getDimensionPixelSize(R.dimen.chat_small_face_size);
				SpannableString spannableString = ExpressionUtil.getExpressionString(context, msg.content, regularExpression, size);
				viewHoler.content.setText(spannableString);
			}else if(msg.messageType == 3){
				viewHoler.content.setText(context.getString(R.string.audio));
			}
			viewHoler.time.setText(Utils.getDateTime(context, msg.createTime));
			long count = DBAdapter.instance(context).getNewMessageCount(context, msg.roomId);
			if(count > 0){
				viewHoler.tvNewMsgCount.setText(count > 99 ? "···" : count+"");
				viewHoler.tvNewMsgCount.setVisibility(View.VISIBLE);
			}else{
				viewHoler.tvNewMsgCount.setVisibility(View.GONE);
			}
		}
		binding = false;
		return convertView;
	}

	public class ViewHolder {

		public RoundAngleImageView head;
		public TextView user;
		public TextView content;
		public TextView time;
		public TextView tvInfo;
		public TextView tvNewMsgCount;
		
	}
	
	/**
	 * Calls notifyDataSetChanged after each avatar load that finishes after getView, which rebinds
	 * every visible row. A load finished inside getView (memory cache, empty uri) does not, since
	 * that rebind would run the same loads again.
	 */
	private class MyImageLoadingListener extends SimpleImageLoadingListener {
		private MessageAdapter mAdapter;

		public MyImageLoadingListener(MessageAdapter adapter) {
			mAdapter = adapter;

		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// 图片下载成功并且成功显示刷新listView
			if (!mAdapter.binding)
				mAdapter.notifyDataSetChanged();
		}
	}
}
