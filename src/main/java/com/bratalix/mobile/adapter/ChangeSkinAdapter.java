/*
 * Adapts an array of drawable ids to grid cells, each showing its image and, on the selected
 * position only, a mark drawable. The selected position is read from SharedPreferences under a key
 * fixed by the constructor. Subclasses can reuse the grid for another setting by passing their own
 * key and mark.
 */
package com.bratalix.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bratalix.mobile.R;

/**
 * Grid of skin thumbnails. The cell whose position is stored under "change_skin_skin" in the
 * "change_skin" preferences carries the selection mark.
 */
public class ChangeSkinAdapter extends BaseAdapter {
	private Context context;
	private int[] imgIds;
	private String key;
	private int markId;

	public ChangeSkinAdapter(Context context, int[] imgIds) {
		this(context, imgIds, "change_skin_skin", R.drawable.ic_skin_selecte);
	}

	/**
	 * key is the preference that holds the selected position, markId the drawable shown on it.
	 */
	protected ChangeSkinAdapter(Context context, int[] imgIds, String key, int markId) {
		this.context = context;
		this.imgIds = imgIds;
		this.key = key;
		this.markId = markId;
	}

	@Override
	public int getCount() {
		// One cell per image id; the item is the drawable id itself and the item id is the
		// position.
		return imgIds.length;
	}

	@Override
	public Object getItem(int position) {
		return imgIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// A cell is inflated only when no recycled view is given; the mark image is set once
			// here because markId is fixed for the adapter.
			convertView = LayoutInflater.from(context).inflate(R.layout.change_bg_item, null);
			holder = new ViewHolder();
			holder.ivBg = (ImageView) convertView.findViewById(R.id.ivBg);
			holder.ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
			holder.ivSelect.setImageResource(markId);
			convertView.setTag(holder);
		}
		// Reached by new and recycled cells alike, so the tag must hold the ViewHolder set above.
		holder = (ViewHolder) convertView.getTag();
		holder.ivBg.setImageResource(imgIds[position]);
		// Read on every bind, so notifyDataSetChanged after a pick moves the mark.
		int selected = context.getSharedPreferences("change_skin", Context.MODE_PRIVATE).getInt(key, 0);
		// With nothing saved, the default 0 marks the first cell; a stored position past the end
		// marks no cell.
		holder.ivSelect.setVisibility(position == selected ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public class ViewHolder {
		public ImageView ivBg;
		public ImageView ivSelect;
	}
}
