/*
 * Full-screen picture pager. onCreate builds the key list and one dot per page. PicAdapter
 * inflates a page for each position and hands its key to loadPicture. loadPicture either shows a
 * local file at once, or asks the server for a URL through BrataLixAsyncClient and fetches it with
 * DownloadTask. showPicture then decodes the file into the page's GestureImageView or leaves the
 * error text, while the pager's page listener keeps the dots in step with the visible page.
 */
package com.bratalix.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.protobuf.Message;
import com.polites.android.GestureImageView;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.DownloadTask;
import com.bratalix.mobile.util.DownloadTaskListener;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.MyViewPager;

import java.io.File;
import java.util.ArrayList;

/**
 * 大图浏览. Pages through keys, starting at key. A key is a local path (pictures this user sent)
 * or a server file key, whose full picture is downloaded once to FILE_DIR_ROOT + key.
 */
public class NewPicActivity extends BaseActivity {
	/**
	 * Page order is list order; when the intent carries no list, the single key becomes a
	 * one-element list.
	 */
	private ArrayList<String> keys;
	private LinearLayout llPagePoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_view_layout);
		String key = getIntent().getStringExtra("key");
		keys = getIntent().getStringArrayListExtra("keys");
		if (keys == null) {
			keys = new ArrayList<String>();
			keys.add(key);
		}
		// A key missing from the list opens the first picture.
		int current = Math.max(keys.indexOf(key), 0);

		// One point per picture, shown only when there is more than one.
		llPagePoint = (LinearLayout) findViewById(R.id.llPagePoint);
		// The size test sits in the loop condition, so a single picture adds no dots and showPoint
		// then loops over nothing.
		for (int i = 0; keys.size() > 1 && i < keys.size(); i++) {
			ImageView point = new ImageView(this);
			point.setPadding(5, 0, 5, 0);
			llPagePoint.addView(point);
		}
		// Run once before the pager exists, so the dots match the starting page before any page
		// change is reported.
		showPoint(current);

		MyViewPager pager = (MyViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PicAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPoint(position);
			}
		});
		pager.setCurrentItem(current);
	}

	/**
	 * Every dot is redrawn on each call, so exactly one is focused; e.g. position 2 of 4 focuses
	 * the third dot.
	 */
	private void showPoint(int position) {
		for (int i = 0; i < llPagePoint.getChildCount(); i++) {
			((ImageView) llPagePoint.getChildAt(i)).setImageResource(i == position ? R.drawable.page_focused
					: R.drawable.page_unfocused);
		}
	}

	/**
	 * Each page is a gallery_item_big_view tagged with its position; MyViewPager asks for its
	 * GestureImageView to know whether a drag belongs to the picture.
	 */
	private class PicAdapter extends MyViewPager.MyImageAdapter {
		@Override
		public int getCount() {
			return keys.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(NewPicActivity.this).inflate(R.layout.gallery_item_big_view, container, false);
			// The boxed position is the tag that getItem later finds with findViewWithTag.
			page.setTag(position);
			container.addView(page);
			// A page is rebuilt each time it is instantiated again, so a page scrolled back into
			// range loads again, from the local file once it is downloaded.
			loadPicture(keys.get(position), page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object getItem(ViewPager vp, int position) {
			View page = vp.findViewWithTag(position);
			// Null when that position has no page in the pager now, or the page has no wivPhoto.
			return page == null ? null : page.findViewById(R.id.wivPhoto);
		}
	}

	private void loadPicture(final String key, final View page) {
		// A key starting with the separator is an absolute local path and is used as is; e.g.
		// "abc" becomes FILE_DIR_ROOT + "abc".
		final String path = key.startsWith(File.separator) ? key : SysConstants.FILE_DIR_ROOT + key;
		// A local path is passed on even if the file is gone; showPicture then shows the error
		// text.
		if (key.startsWith(File.separator) || new File(path).exists()) {
			showPicture(page, path);
			return;
		}
		// Not downloaded yet: ask the server for the key's url, then fetch it into path.
		SNSP.SNSPString.Builder builder = SNSP.SNSPString.newBuilder();
		builder.setValue(key);
		BrataLixAsyncClient client = new BrataLixAsyncClient(this, new BrataLixAsyncClient.AsyncTcpListener() {
			@Override
			public void startListener() {
			}

			@Override
			public void finishListener(Message response) {
				// The cast holds because getReponseClass names SNSPString as the answer type.
				String url = ((SNSP.SNSPString) response).getValue();
				// The target is the same path that the existence check above tests, so a finished
				// download is found on the next visit.
				new DownloadTask(url, path, new DownloadTaskListener() {
					@Override
					public void onStartDownload() {
					}

					@Override
					public void onProgress(long finished, long totalSize) {
						// A length the server does not give arrives as a negative total and is
						// skipped; e.g. 512 of 2048 bytes shows "25%".
						if (totalSize > 0) {
							((TextView) page.findViewById(R.id.tvProgress)).setText(finished * 100 / totalSize + "%");
						}
					}

					@Override
					public void onFinished(int state, String savePath) {
						// 1 is success; a part written before a failure is dropped, so the next
						// visit downloads again.
						if (state != 1) {
							new File(path).delete();
						}
						showPicture(page, state == 1 ? savePath : null);
					}
				}).execute();
			}

			@Override
			public void failedListener(Throwable error) {
				// A failed URL request ends on the error text, with nothing written to path.
				showPicture(page, null);
			}

			@Override
			public <T extends Message> Message getReponseClass() {
				return SNSP.SNSPString.getDefaultInstance();
			}
		});
		// The request's answer arrives in finishListener above.
		client.postData("file-download-url", builder.build());
	}

	/**
	 * Shows the picture at path, or the loading error when path is null or does not decode.
	 */
	private void showPicture(View page, String path) {
		TextView tvProgress = (TextView) page.findViewById(R.id.tvProgress);
		// Decoding is bounded to IMAGEIMPLESIZE_1024 per side, so a large download does not decode
		// at full size.
		Bitmap bitmap = path == null ? null : Utils.revitionImageSize(path, SysConstants.IMAGEIMPLESIZE_1024);
		if (bitmap == null) {
			tvProgress.setText(R.string.loadding_error);
			return;
		}
		((GestureImageView) page.findViewById(R.id.wivPhoto)).setImageBitmap(bitmap);
		// The progress view is hidden only on success; on failure it stays visible with the error
		// text.
		tvProgress.setVisibility(View.GONE);
	}

	/**
	 * flag is true at every caller; nothing in the viewer depends on it.
	 */
	public static void invoke(Context context, String key, boolean flag) {
		invoke(context, key, flag, null);
	}

	public static void invoke(Context context, String key, boolean flag, ArrayList<String> keys) {
		Intent intent = new Intent(context, NewPicActivity.class);
		intent.putExtra("key", key);
		// A null list is stored as is, and onCreate then falls back to the single key.
		intent.putStringArrayListExtra("keys", keys);
		context.startActivity(intent);
	}
}
