/*
 * Loads a chat message image the same way as CardRoundAngleImageView, but with its own static
 * cache, a square thumbnail suffix and a ChatMsgViewAdapter to refresh. Lookup runs through the
 * memory cache, then the file, then a download. The download first asks the "file-download-url"
 * API for a URL, then a DownloadTask saves the file, and onFinished decodes, rounds and caches it.
 * The view shows the result only when setImageUrl is called again for the same path and finds the
 * cached bitmap.
 */
package com.bratalix.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.adapter.ChatMsgViewAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.DownloadTask;
import com.bratalix.mobile.util.DownloadTaskListener;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class MessageRoundAngleImageView extends ImageView implements
		DownloadTaskListener {
	public static int ANGLE = 7;
	private static final String LOG_TAG = WebImageView.class.getName();
	/**
	 * Separate from CardRoundAngleImageView's cache and shared by every instance of this class.
	 * Each entry maps a file path to a bitmap the garbage collector may reclaim.
	 */
	private static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Context mContext;
	private String filePath;
    public static final String SMALL_KEY = "?imageView/1/w/128/h/128/q/100";

    private ChatMsgViewAdapter mAdapter;
	public MessageRoundAngleImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public MessageRoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public MessageRoundAngleImageView(Context context) {
		super(context);
		mContext = context;
	}

	String mKey = null;

	/**
	 * For a key like "p1" that is not under external storage, the file is FILE_DIR_ROOT + "p1_min"
	 * and the request is "p1" + SMALL_KEY; a key under external storage is read in place. For a
	 * null or empty key, nothing happens beyond showing the default image.
	 */
	public void setImageUrl(String key, int defaultResId,ChatMsgViewAdapter adapter) {
		mAdapter = adapter;
		Bitmap bitmapDefal = BitmapFactory.decodeResource(
				mContext.getResources(), defaultResId);
        setImageBitmap(Utils.roundCorners(bitmapDefal, this, 15));
        if (key == null || key.length() == 0)
            return;

		String uri = key;

        if(key.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
            filePath = key;
        }else {
            filePath = SysConstants.FILE_DIR_ROOT + key+"_min";// 本地缓存文件名加_min,下载地址带缩略图参数
            uri = key + SMALL_KEY;
        }


		File file = new File(filePath);
		FLog.i(LOG_TAG, "setImageUrl file path = %s,file uri = %s angle=%d",
				file.getAbsoluteFile(), uri, Utils.dip2px(mContext, ANGLE));
		// 通过根URL地址在下载文件目录中创建一个文件名相同的文件
		if (imageCache.containsKey(filePath)) {
			// 从内存中读取
			Bitmap bitmap = imageCache.get(filePath).get();
			// Only a live reference is used directly. Otherwise the file is decoded anew, or
			// downloaded when it does not exist.
			if (bitmap != null) {
				setImageBitmap(imageCache.get(filePath).get());
			} else if (file.exists()) {
				bitmap = Utils.revitionImageSize(file.getAbsolutePath());
				if (bitmap != null) {
					bitmap = Utils.roundCorners(bitmap, this,
							Utils.dip2px(mContext, ANGLE));
				}
				if (bitmap != null) {
					setImageBitmap(bitmap);
					imageCache.put(filePath, new SoftReference<Bitmap>(bitmap));
				} else {
					// Decoding or rounding failed, so the default resource is shown without
					// rounding.
					this.setImageResource(defaultResId);
				}
			} else {
				beginDownload(uri);
			}
		} else if (file.exists()) {
			// 从本地读取
			Bitmap bitmap = Utils.revitionImageSize(file.getAbsolutePath());
			if (bitmap != null) {
				bitmap = Utils.roundCorners(bitmap, this,
						Utils.dip2px(mContext, ANGLE));
			}
			if (bitmap != null) {
				setImageBitmap(bitmap);
				imageCache.put(filePath, new SoftReference<Bitmap>(bitmap));
			} else {
				// Unlike the cache branch, this fallback rounds the default image with the
				// dip-scaled ANGLE.
				Bitmap bitmapDefal1 = BitmapFactory.decodeResource(
						mContext.getResources(), defaultResId);
				setImageBitmap(Utils.roundCorners(bitmapDefal1, this,
						Utils.dip2px(mContext, ANGLE)));
			}
		} else {
			beginDownload(uri);
		}
	}

	private void beginDownload(String uri) {
		mKey = uri;
		String apiName = "file-download-url";
		SNSP.SNSPString.Builder builder = SNSP.SNSPString.newBuilder();
		builder.setValue(uri);
		// The listener keeps its own copy of filePath because the field changes on every
		// setImageUrl call, which may come before the reply.
		BrataLixAsyncClient client = new BrataLixAsyncClient(mContext,
				new DownloadTaskListenerImpl(filePath));
		client.postData(apiName, builder.build());
	}

	@Override
	public void onStartDownload() {
		// 开始下载
	}

	@Override
	public void onProgress(long progress, long total) {
		// 更新下载进度
	}

	/**
	 * The filePath parameter shadows the field and is the path the DownloadTask reports. Only code
	 * 1 leads to caching.
	 */
	@Override
	public void onFinished(int code, String filePath) {
		// 下载完成调用的方法
		if (code == 1) {
			File file = new File(filePath);
			if (file.exists()) {
				FLog.i("log", "finishListener file exist()");
				Bitmap bitmap = BitmapFactory.decodeFile(file
						.getAbsolutePath());
				if (bitmap != null) {
					bitmap = Utils.roundCorners(bitmap, this,
							Utils.dip2px(mContext, ANGLE));
					if (bitmap != null) {
						imageCache.put(filePath, new SoftReference<Bitmap>(
								bitmap));
                        if(mAdapter != null){
                            // Nothing is set on this view here; the adapter refresh is the only
                            // follow-up, and a later setImageUrl for this path reads the cached
                            // bitmap.
                            mAdapter.notifyDataSetChanged();
                        }
					}
				}
			}
		}
	}

	private class DownloadTaskListenerImpl implements BrataLixAsyncClient.AsyncTcpListener {
		private String mFilePath;

		public DownloadTaskListenerImpl(String filePath) {
			mFilePath = filePath;
		}

		@Override
		public void startListener() {

		}

		@Override
		public void finishListener(Message response) {
			SNSP.SNSPString message = (SNSP.SNSPString) response;
			String url = message.getValue();
			DownloadTask task = new DownloadTask(url, mFilePath, MessageRoundAngleImageView.this);
			task.execute();
		}

		@Override
		public void failedListener(Throwable error) {

		}

		@Override
		public <T extends Message> Message getReponseClass() {
			// finishListener casts the reply to SNSPString, which matches this prototype.
			return SNSP.SNSPString.getDefaultInstance();
		}

	}
}
