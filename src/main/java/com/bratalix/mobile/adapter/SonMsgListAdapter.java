/*
 * Shows posts from an SNSP posts message as rows of author name, content and time. No data is held
 * until setPosts, which swaps the message and redraws at once; until then the count is zero, so
 * the list asks for no rows.
 */
package com.bratalix.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalix.mobile.R;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.Utils;

public class SonMsgListAdapter extends BaseAdapter {
	private Context context;
	private SNSP.SNSPPosts posts;

	public SonMsgListAdapter(Context context) {
		this.context = context;
	}

	public int getCount() {
		return posts != null ? posts.getPostsCount() : 0;
	}

	public Object getItem(int arg0) {
		return posts.getPosts(arg0);
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(int arg0, View arg1, ViewGroup arg2) {
		ViewHolder viewHoler;
		if (arg1 == null) {
			arg1 = LayoutInflater.from(context).inflate(R.layout.favorite_item_view, null);
			viewHoler = new ViewHolder();
			viewHoler.head = (ImageView) arg1.findViewById(R.id.ivHeadMsgItem);
			viewHoler.user = (TextView) arg1.findViewById(R.id.tvUserMsgItem);
			viewHoler.content = (TextView) arg1.findViewById(R.id.tvContentMsgItem);
			viewHoler.time = (TextView) arg1.findViewById(R.id.tvTimeMsgItem);
			arg1.setTag(viewHoler);
		}
		viewHoler = (ViewHolder) arg1.getTag();
		SNSP.SNSPPost post = posts.getPosts(arg0);
		
		// User name and content are filled only for posts with a nonzero id, and emptied for others
		// so that a recycled row shows nothing of its earlier post. Time is set for every post.
		if(post.getPostId() != 0){
			// The author is found by user id in the users list carried in the same posts message.
			SNSP.SNSPSimpleUser user = Utils.getUser(post.getUserId(), posts.getUsersList());
			viewHoler.user.setText(user.getName());
			viewHoler.content.setText(post.getContent());
		} else {
			viewHoler.user.setText("");
			viewHoler.content.setText("");
		}
		
		viewHoler.time.setText(Utils.getDateTime(context, post.getCreateTime()));
		return arg1;
	}

	public class ViewHolder {
		public ImageView head;
		public TextView user;
		public TextView content;
		public TextView time;
	}

	/**
	 * Replaces the whole message and notifies the list itself, so callers need no separate notify.
	 */
	public void setPosts(SNSP.SNSPPosts posts) {
		this.posts = posts;
		notifyDataSetChanged();
	}
	
	
}
