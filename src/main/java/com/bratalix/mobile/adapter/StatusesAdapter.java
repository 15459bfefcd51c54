/*
 * Fills a status grid with one label and check image per status string, styling each by whether
 * its type appears in the server type list. Position p corresponds to type code p + 2, so position
 * 0 looks for 2. ViewHolder.type records which of three styles was applied: 0 plain, 1 green, 2
 * gray.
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

import java.util.List;

public class StatusesAdapter extends BaseAdapter{
	private Context context;
	private List<String> statuses;
	private List<Integer> mServerTypes;

	public StatusesAdapter(Context context, List<String> statuses,
			List<Integer> serverTypes) {
		this.context = context;
		this.statuses = statuses;
		this.mServerTypes=serverTypes;
	}

	@Override
	public int getCount() {
		return statuses.size();
	}

	@Override
	public Object getItem(int arg0) {
		return statuses.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int arg0, View arg1, ViewGroup arg2) {
		ViewHolder viewHoler;
		if (arg1 == null) {
			arg1 = LayoutInflater.from(context).inflate(R.layout.gv_status_item_view, null);
			viewHoler = new ViewHolder();
			viewHoler.user = (TextView) arg1.findViewById(R.id.tvStatusItem);
			viewHoler.iv=(ImageView) arg1.findViewById(R.id.ivStatusItem);
			arg1.setTag(viewHoler);
		}
		viewHoler = (ViewHolder) arg1.getTag();
		viewHoler.user.setText(statuses.get(arg0));
		// With two or more types, matching positions are green and the rest gray; with exactly
		// one, the match is green and the rest plain. Example: types [2, 3] make positions 0 and 1
		// green and all others gray, while [3] makes only position 1 green and the rest plain. A
		// null or empty list makes every label plain.
		if (mServerTypes!=null&&mServerTypes.size()!=0) {
			if (mServerTypes.size()>=2) {
				if (mServerTypes.contains(arg0+2)) {
					viewHoler.user.setTextColor(context.getResources().getColor(R.color.status_text_green));
					viewHoler.type=1;
					viewHoler.iv.setImageResource(R.drawable.green_identity_check_box_normal);
				}else{
					viewHoler.user.setTextColor(context.getResources().getColor(R.color.status_text_gray));
					viewHoler.type=2;
					viewHoler.iv.setImageResource(R.drawable.gray_identity_check_box_normal);
				}
			}else if (mServerTypes.size()==1) {
				if (mServerTypes.contains(arg0+2)) {
					viewHoler.type=1;
					viewHoler.user.setTextColor(context.getResources().getColor(R.color.status_text_green));
					viewHoler.iv.setImageResource(R.drawable.green_identity_check_box_normal);
				}else{
					viewHoler.type=0;
					viewHoler.user.setTextColor(context.getResources().getColor(R.color.status_text));
					viewHoler.iv.setImageResource(R.drawable.identity_check_box_normal);
				}
			}
		}else{
			viewHoler.user.setTextColor(context.getResources().getColor(R.color.status_text));
			viewHoler.type=0;
			viewHoler.iv.setImageResource(R.drawable.identity_check_box_normal);
		}

		return arg1;
	}

	public class ViewHolder {
		public TextView user;
		public ImageView iv;
		public int type;
	}
}
