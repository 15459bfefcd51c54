/*
 * Feeds a photo grid from a list of file paths, decoding each one through Utils.revitionImageSize
 * at a SysConstants size. One fixed add-image cell always follows the photos. getItem returns null
 * for that last cell, which lets callers tell it apart from a photo.
 */
package com.bratalix.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bratalix.mobile.R;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;

import java.util.List;

/**
 * Grid of local photo paths followed by one "add" cell at position photos.size().
 */
public class PhotoAdapter extends BaseAdapter {
	private Context context;
	private List<String> photos;

	public PhotoAdapter(Context context, List<String> photos) {
		this.context = context;
		this.photos = photos;
	}

	/**
	 * Only swaps the list; the grid redraws after notifyDataSetChanged is called.
	 */
	public void setPhotos(List<String> photos) {
		this.photos = photos;
	}

	@Override
	public int getCount() {
		// An empty list still gives one cell, the add button; three paths give four cells, with
		// positions 0 to 2 as photos and 3 as the add cell.
		return photos.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < photos.size() ? photos.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.gallery_item_view, null);
		}
		ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.galleryPhoto);
		// Checked before photos.get, so the add cell never reads an out-of-range index.
		if (position == photos.size()) {
			ivPhoto.setImageResource(R.drawable.btn_add_image_normal);
			return convertView;
		}
		// A null path, or one that does not decode, shows the default picture.
		Bitmap bitmap = photos.get(position) == null ? null
				: Utils.revitionImageSize(photos.get(position), SysConstants.IMAGEIMPLESIZE_256);
		// The bitmap is decoded again on every bind on the calling thread, with no cache.
		if (bitmap != null) {
			ivPhoto.setImageBitmap(bitmap);
		} else {
			ivPhoto.setImageResource(R.drawable.default_img);
		}
		return convertView;
	}
}
