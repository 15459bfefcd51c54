/*
 * Multi-picture picker. onCreate loads every picture path from the media store into paths and
 * shows them as grid cells. Each cell click toggles its path in selected, bounded by maxCount,
 * then redraws the ticks and the "n/max" counter. The finish button returns selected as the
 * result.
 */
package com.bratalix.mobile.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * 选择图片: the device's pictures in a grid; up to "max_count" can be ticked. Finishing returns
 * their file paths as "file_next_uris". Started by Utils.getMultiPhoto.
 */
public class SelectPicsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * All picture paths, newest first; a grid position indexes this list directly.
	 */
	private ArrayList<String> paths = new ArrayList<String>();
	/**
	 * Paths in the order they were ticked; this exact list is returned.
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	private int maxCount;
	private TextView textCount;
	private PicsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_pics_layout);
		// The image loader is set up before the grid asks it for thumbnails.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// Without the extra, one picture may be chosen.
		maxCount = getIntent().getIntExtra("max_count", 1);

		// Newest first; DATA is the picture's file path.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves the grid empty instead of failing.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}

		textCount = (TextView) findViewById(R.id.textCount);
		findViewById(R.id.btnFinish).setOnClickListener(this);
		GridView gvPic = (GridView) findViewById(R.id.gvPic);
		adapter = new PicsAdapter();
		gvPic.setAdapter(adapter);
		gvPic.setOnItemClickListener(this);
		showCount();
	}

	private void showCount() {
		// Example: two ticked with a limit of 9 shows "2/9".
		textCount.setText(selected.size() + "/" + maxCount);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = paths.get(position);
		// Clicking a ticked picture unticks it even when the limit is reached; a new one over the
		// limit only shows the toast, so e.g. the count stays "3/3".
		if (selected.contains(path)) {
			selected.remove(path);
		} else if (selected.size() < maxCount) {
			selected.add(path);
		} else {
			Toast.makeText(this, String.format(getString(R.string.max_send_pics), maxCount), Toast.LENGTH_SHORT).show();
		}
		// Redraws all cells so the tick icons follow selected.
		adapter.notifyDataSetChanged();
		showCount();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btnFinish) {
			Intent data = new Intent();
			// RESULT_OK is sent even with nothing ticked, as an empty list; leaving by Back sets
			// no result.
			data.putStringArrayListExtra("file_next_uris", selected);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class PicsAdapter extends BaseAdapter {
		/**
		 * Thumbnails are kept in memory, with the same placeholder while loading and on failure.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.showImageOnLoading(R.drawable.default_img).showImageOnFail(R.drawable.default_img).build();

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reused cells are refilled completely below, so an old tick never carries over.
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectPicsActivity.this).inflate(R.layout.select_pics_grid_item, null);
			}
			String path = paths.get(position);
			ImageLoader.getInstance().displayImage("file://" + path, (ImageView) convertView.findViewById(R.id.ivPic), options);
			((ImageView) convertView.findViewById(R.id.ivSelect)).setImageResource(selected.contains(path)
					? R.drawable.grid_checked_selected : R.drawable.grid_checked_nomal);
			return convertView;
		}
	}
}
