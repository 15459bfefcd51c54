package com.bratalix.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalix.mobile.R;
import com.bratalix.mobile.data.PostData;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.RoundAngleImageView;

import java.util.List;

/**
 * Binds PostData comments to detail_item_view rows; nothing is shown until setUserList supplies a
 * list.
 */
public class DetailListAdapter extends BaseAdapter {

	private Context context;

	private List<PostData> comments;
	private boolean hasPraise;
	
	public DetailListAdapter(Context context) {
		this.context = context;
	}

	public DetailListAdapter(Context context, boolean hasPraise) {
		this.context = context;
		this.hasPraise = hasPraise;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached before any data arrives.
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as an Integer, not the PostData at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHoler;

		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(R.layout.detail_item_view, null);

			viewHoler = new ViewHolder();
			viewHoler.ivComment = (ImageView) convertView.findViewById(R.id.ivComment);
			viewHoler.tvUserMsgItem = (TextView) convertView.findViewById(R.id.tvUserMsgItem);
			viewHoler.tvContentMsgItem = (TextView) convertView.findViewById(R.id.tvContentMsgItem);
			viewHoler.tvTimeMsgItem = (TextView) convertView.findViewById(R.id.tvTimeMsgItem);

			viewHoler.ivHeadMsgItem = (RoundAngleImageView) convertView.findViewById(R.id.ivHeadMsgItem);
			viewHoler.rlDetail = (RelativeLayout) convertView.findViewById(R.id.rlDetail);

			convertView.setTag(viewHoler);
		}

		viewHoler = (ViewHolder) convertView.getTag();
		
		// Only the first row shows ivComment; other rows use INVISIBLE, so they keep its space and
		// stay aligned.
		if (position == 0) {
			viewHoler.ivComment.setVisibility(View.VISIBLE);
		} else {
			viewHoler.ivComment.setVisibility(View.INVISIBLE);
		}

		PostData comment = comments.get(position);
		
		viewHoler.ivHeadMsgItem.setImageUrl(comment.simpleUser.fileUri, Utils.getDefaultHead(context, comment.simpleUser.sex));
		viewHoler.tvContentMsgItem.setText(comment.content);
		viewHoler.tvUserMsgItem.setText(comment.simpleUser.name);
		viewHoler.tvTimeMsgItem.setText(Utils.getDateTime(context, comment.createTime));

		return convertView;
	}

	/**
	 * Keeps the given list itself; getView reads it on every bind, so later changes to it appear
	 * on the next redraw.
	 */
	public void setUserList(List<PostData> comments) {
		this.comments = comments;
	}

	public class ViewHolder {

		public ImageView ivComment;
		public RoundAngleImageView ivHeadMsgItem;
		public TextView tvUserMsgItem;
		public TextView tvContentMsgItem;
		public TextView tvTimeMsgItem;
		public RelativeLayout rlDetail;
	}
}
