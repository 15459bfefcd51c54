/*
 * Wraps a WebImageView with a percentage label that counts up on a timer while the image loads.
 * showProgress starts the simulated count, and setProgress switches it to a fast finish. At 100
 * the overlay is hidden and, when no local file was set, the image URL is loaded again into the
 * inner view.
 */
package com.bratalix.mobile.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalix.mobile.R;

public class ProgressImageView extends RelativeLayout implements
		WebImageView.IProgressListener {
	private WebImageView mImageView;
	private TextView tvProgress;
	private String mFilePath;
	private int mResId;
	private String mKey;
	private String mUrl;

	/**
	 * 0 while the simulated count runs, 1 once the load has reported in through setProgress.
	 */
	private int state = 0;
	private int interval_len = 3;
	private int progress = 0;

	public ProgressImageView(Context context, AttributeSet attrs, int resid) {
		super(context, attrs);
		initView();
	}

	public ProgressImageView(Context context) {
		this(context, null);
	}

	public ProgressImageView(Context context, AttributeSet attrs) {
		this(context, attrs, R.layout.progress_image_view);
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.progress_image_view, this, true);
		mImageView = (WebImageView) findViewById(R.id.ivImageView);
		mImageView.setProgressListener(this);
		tvProgress = (TextView) findViewById(R.id.tvProgress);
	}

	/**
	 * The simulated ticks stop at 94, so when loading finishes after that they are started again
	 * to run on to 100.
	 */
	@Override
	public void setProgress(int value) {
		state = 1;
		// hasMessages keeps a second tick chain from starting when one is already pending.
		if (progress < 100 && !handler.hasMessages(0)) {
			handler.sendEmptyMessage(0);
		}
	}

	final private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (state == 0) {
				// From 0 the count climbs by 3 each second to 63, then by 1 every 1.5 s, and halts
				// at 94.
				if (progress > 93) {
					return;
				} else if (progress > 60) {
					interval_len = 1;
					progress += interval_len;
					tvProgress.setText(progress + "%");
					sendEmptyMessageDelayed(0, 1500);
				} else {
					progress += interval_len;
					tvProgress.setText(progress + "%");
					sendEmptyMessageDelayed(0, 1000);
				}
			} else if (state == 1) {
				// From 94 the fast ticks show 97 and then 100, and the next tick hides the
				// overlay. From 63 the count reaches 102 and the label shows 100.
				if (progress >= 100) {
					showLoading(false);
					if (mFilePath == null) {
						mImageView.setImageUrl(mKey, mUrl, mResId);
					}
				} else {
					interval_len = 3;
					progress += interval_len;
					tvProgress.setText((progress <= 100 ? progress : 100) + "%");
					sendEmptyMessageDelayed(0, 50);
				}
			}
		}
	};

	public void setImageUrl(String key, String url, int resId) {
		mKey = key;
		mUrl = url;
		mResId = resId;
		mImageView.setImageUrl(key, url, resId);
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
		mImageView.setLocalImage(mFilePath);
	}

	@Override
	public void showProgress(boolean show) {
		// Resetting to 0 restarts the count; hiding also removes pending ticks so the label stops
		// changing.
		progress = 0;
		if (show) {
			handler.sendEmptyMessage(0);
		} else {
			handler.removeMessages(0);
		}
		showLoading(show);
	}

	private void showLoading(boolean show) {
		findViewById(R.id.rlLoading).setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
