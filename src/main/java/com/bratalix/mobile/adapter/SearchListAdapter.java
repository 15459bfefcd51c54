/*
 * Shows search results from an SNSP memories message, one row per memory with head image, name,
 * profile title and a sex icon. The row layout is hidden down to these fields once when a row is
 * inflated, and recycled rows keep that. setMemories only replaces the data; the caller has to
 * call notifyDataSetChanged for the list to redraw.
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
import com.bratalix.mobile.view.RoundAngleImageView;

public class SearchListAdapter extends BaseAdapter {
	private Context context;
	private SNSP.SNSPMemories memories;

	public SearchListAdapter(Context context, SNSP.SNSPMemories memories) {
		this.context = context;
		this.memories = memories;
	}

	/**
	 * memories must be non-null, as the count and the items come straight from it.
	 */
	public int getCount() {
		return memories.getMemoriesCount();
	}

	public Object getItem(int arg0) {
		return memories.getMemories(arg0);
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public class ViewHolder {
		public RoundAngleImageView head;
		public TextView user;
		public TextView capcity;
		public ImageView sex;
	}

	public View getView(int arg0, View arg1, ViewGroup arg2) {
		ViewHolder viewHolder;
		if (arg1 == null) {
			arg1 = LayoutInflater.from(context).inflate(R.layout.head_info_view, null);
			// Done only at inflation, since a recycled row already has these fields hidden.
			arg1.findViewById(R.id.llNickName).setVisibility(View.GONE);// 隐藏昵称
			arg1.findViewById(R.id.tvKinder).setVisibility(View.GONE);// 隐藏幼儿园名称
			viewHolder = new ViewHolder();
			viewHolder.head = (RoundAngleImageView) arg1.findViewById(R.id.ivHead);
			viewHolder.user = (TextView) arg1.findViewById(R.id.tvUser);
			viewHolder.capcity = (TextView) arg1.findViewById(R.id.tvCapcity);
			viewHolder.sex = (ImageView) arg1.findViewById(R.id.ivSex);
			arg1.setTag(viewHolder);
		}
		
		viewHolder = (ViewHolder) arg1.getTag();
		final SNSP.SNSPMemory memory = memories.getMemories(arg0);
		// The default head is chosen from the numeric value of the memory's sex.
		viewHolder.head.setImageUrl(memory.getAvatarFileKey(), Utils.getDefaultHead(context, memory.getSex().getNumber()));
		viewHolder.user.setText(memory.getName());
		viewHolder.capcity.setText(memory.getProfileTitle());
		
		// Female and male get their icon and unknown clears it, so a recycled row does not keep a
		// previous icon; any other sex value leaves the icon untouched.
		if(SNSP.SNSPSex.kFemale == memory.getSex()){
			viewHolder.sex.setImageResource(R.drawable.sex_female_icon);
		} else if(SNSP.SNSPSex.kMale == memory.getSex()){
			viewHolder.sex.setImageResource(R.drawable.sex_male_icon);
		} else if(SNSP.SNSPSex.kUnknown == memory.getSex()){
			viewHolder.sex.setImageBitmap(null);
		}

		
		return arg1;
	}
	
	public void setMemories(SNSP.SNSPMemories memories){
		this.memories = memories;
	}
}
