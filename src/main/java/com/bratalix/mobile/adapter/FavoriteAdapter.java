package com.bratalix.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratalix.mobile.R;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.RoundAngleImageView;
import com.bratalix.mobile.view.WebImageView;

/**
 * Binds the rows of one SNSPFavorites message; authors are looked up in the message's own users
 * list.
 */
public class FavoriteAdapter extends BaseAdapter {

	private Context context;

	private SNSP.SNSPFavorites favorites;
	
	public FavoriteAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null favorites message counts as empty, so the list can be attached before data loads.
		return favorites != null ? favorites.getFavoritesCount() : 0; 
	}

	@Override
	public Object getItem(int position) {
		return favorites.getFavorites(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHoler;
		
		if (convertView == null) {
			
			convertView = LayoutInflater.from(context).inflate(R.layout.favorite_item_view, null);
			
			viewHoler = new ViewHolder();
			viewHoler.head = (RoundAngleImageView) convertView.findViewById(R.id.ivHeadMsgItem);
			viewHoler.ivMsgItem = (WebImageView) convertView.findViewById(R.id.ivMsgItem);
			viewHoler.user = (TextView) convertView.findViewById(R.id.tvUserMsgItem);
			viewHoler.content = (TextView) convertView.findViewById(R.id.tvContentMsgItem);
			viewHoler.time = (TextView) convertView.findViewById(R.id.tvTimeMsgItem);
			
			convertView.setTag(viewHoler);
		}
		
		viewHoler = (ViewHolder) convertView.getTag();
		SNSP.SNSPFavorite favorite = favorites.getFavorites(position);
		SNSP.SNSPPost post = favorite.getPost();
		// A post id of 0 has no user, content or head, so a recycled view is emptied and shows the
		// default head instead of what it last showed there.
		if(post.getPostId()!=0)
		{
			// The author is found by the post's userId among the users sent with the favorites.
			SNSP.SNSPSimpleUser user = Utils.getUser(post.getUserId(),favorites.getUsersList());
			viewHoler.user.setText(user.getName());
			viewHoler.content.setText(post.getContent());
			viewHoler.head.setImageUrl(user.getAvatarFileKey(), Utils.getDefaultHead(context, user.getSex().getNumber()));
		} else {
			viewHoler.user.setText("");
			viewHoler.content.setText("");
			viewHoler.head.setImageUrl(null, R.drawable.default_head);
		}
		// The media indicator is shown only when the post has at least one multimedia entry.
		if(post.getMultimediasCount() == 0){
			viewHoler.ivMsgItem.setVisibility(View.GONE);
		}else{
			viewHoler.ivMsgItem.setVisibility(View.VISIBLE);
		}
		
		// The time shown is when the post was favorited, not when it was posted.
		viewHoler.time.setText(Utils.getDateTime(context, favorite.getCreateTime()));
		
		return convertView;
	}

	public void setFavorites(SNSP.SNSPFavorites favorites) {
		this.favorites = favorites;
	}

	public class ViewHolder {

		public RoundAngleImageView head;
		public TextView user;
		public TextView content;
		public TextView time;
		public WebImageView ivMsgItem;
		
	}
}
