package com.bratalix.mobile.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.bratalix.mobile.R;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.data.Notice;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.ExpressionUtil;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.RoundAngleImageView;

import java.util.List;

/**
 * Notice list rows, each showing the other party's avatar, a preview, the time, and the unread and
 * total counts.
 */
public class NoticeAdapter extends ArrayAdapter<Notice> {

	private Context context;
	private float rlOffsetX = 0;

	public NoticeAdapter(Context ctx,List<Notice> msgs) {
		super(ctx, 0, msgs);
        context =ctx;
        // The recycled-row reset target is 3 dp converted to pixels, so rows settle slightly right
        // of x = 0.
        rlOffsetX = Utils.dip2px(context, 3);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHoler;

		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(R.layout.notice_item_teacher_view, null);

			viewHoler = new ViewHolder();
			viewHoler.head = (RoundAngleImageView) convertView.findViewById(R.id.ivHeadMsgItem);
			viewHoler.tvUnread = (TextView) convertView.findViewById(R.id.tvUnread);
			viewHoler.content = (TextView) convertView.findViewById(R.id.tvContentMsgItem);
			viewHoler.time = (TextView) convertView.findViewById(R.id.tvTimeMsgItem);
			viewHoler.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
			convertView.setTag(viewHoler);
		}else{
			viewHoler = (ViewHolder) convertView.getTag();
			// A reused row whose "rl" view was swiped left is animated back to rlOffsetX.
			if(ViewHelper.getX(convertView.findViewById(R.id.rl)) < 0){
				ViewPropertyAnimator.animate(convertView.findViewById(R.id.rl)).translationX(rlOffsetX);
			}
		}

		Notice msg = this.getItem(position);
		// The avatar comes from the memory of oppositeMemoryId; without one, the default head for
		// value 1 is used.
		Memory m =DBAdapter.instance(context).getMemory(msg.oppositeMemoryId);
		if(m != null)
		{
			viewHoler.head.setImageUrl(m.fileKey,Utils.getDefaultHead(context, m.sex));
		}else
		{
			viewHoler.head.setImageUrl(null, Utils.getDefaultHead(context, SNSP.SNSPSex.kUnknown.getNumber()));
		}
		// The counts are turned into strings because setText(int) would look them up as resource
		// ids.
		viewHoler.tvUnread.setText(msg.unread+"");
		
		int messageType = msg.messageType;
		// Only messageType 0 to 3 set the preview; other values keep the text a recycled row last
		// showed.
		if(messageType == 2){
			viewHoler.content.setText(context.getString(R.string.image));
		}else if(messageType == 1 || messageType == 0){
			String regularExpression = "\\[[\u4e00-\u9fff]+\\]";
			int size = context.getResources().getDimensionPixelSize(R.dimen.chat_small_face_size);
			SpannableString spannableString = ExpressionUtil.getExpressionString(context, msg.content, regularExpression, size);
			viewHoler.content.setText(spannableString);
		}else if(messageType == 3){
			viewHoler.content.setText(context.getString(R.string.audio));
		}
		viewHoler.time.setText(Utils.getDateTime(context, msg.createTime));
		viewHoler.tvCount.setText(msg.total+"");
		return convertView;
	}

	public class ViewHolder {

		public RoundAngleImageView head;
		public TextView content;
		public TextView time;
		public TextView tvUnread;
		public TextView tvCount;

	}
}
