package com.bratalix.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.DownloadTask;
import com.bratalix.mobile.util.DownloadTaskListener;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Image view that shows a rounded placeholder at once, then swaps in a rounded bitmap from the
 * memory cache, from storage, or from a two-step download.
 */
public class RoundAngleImageView extends ImageView implements DownloadTaskListener , BrataLixAsyncClient.AsyncTcpListener{
	public static int ANGLE = 7;
	private static final String LOG_TAG = WebImageView.class.getName();
	/**
	 * Shared by all instances of this class and keyed by file path. Soft references can be cleared
	 * by the GC, so a present key may still give null.
	 */
	private static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Written by every setImageUrl call and read again in finishListener as the download target. A
	 * reply to a request made for another path than this one is dropped in beginDownload.
	 */
	private String filePath;
	public static final String SMALL_KEY = "?imageView/1/w/128/h/128/q/100";
	private Context mContext;
	private int mResId;

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public RoundAngleImageView(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setImageUrl(String urlWithoutDomain, int resId) {
		mResId = resId;
		Bitmap bitmapOrg = BitmapFactory.decodeResource(mContext.getResources(), resId);
		 
		// The placeholder radius is 15 raw pixels, not ANGLE in dp. It is drawn before the URL
		// check, so a null or empty URL leaves only the placeholder (and drops a pending reply).
		setImageBitmap(Utils.roundCorners(bitmapOrg, RoundAngleImageView.this, 15));
		
		if (urlWithoutDomain == null || urlWithoutDomain.length() == 0) {
			filePath = null;
			return;
		}
		String sub = urlWithoutDomain;
		// A path under external storage is used unchanged as both file and request key. Otherwise
		// "a/b.jpg" maps to FILE_DIR_ROOT + "a/b.jpg_min" and is requested as "a/b.jpg" +
		// SMALL_KEY.
		if(urlWithoutDomain.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
			filePath = urlWithoutDomain;
			
		}else {
			filePath = SysConstants.FILE_DIR_ROOT + urlWithoutDomain+"_min";
			sub = urlWithoutDomain + SMALL_KEY;
		}
		File cacheFile = new File(filePath);
		FLog.i(LOG_TAG, "setImageUrl file path = %s,file uri = %s angle=%d", cacheFile.getAbsoluteFile(), sub , Utils.dip2px(mContext, ANGLE));		
		if (imageCache.containsKey(filePath)) {
			Bitmap b = imageCache.get(filePath).get();
			if (b != null) {
				setImageBitmap(imageCache.get(filePath).get());
			}
			else {				
				if (cacheFile.exists()) {// 文件已被缓存
					Bitmap cacheBitmap = Utils.revitionImageSize(cacheFile.getAbsolutePath());
					if (cacheBitmap != null) {
						cacheBitmap = Utils.roundCorners(cacheBitmap, RoundAngleImageView.this, Utils.dip2px(mContext, ANGLE)) ;
					}				
					if (cacheBitmap != null) {					
						setImageBitmap(cacheBitmap);
						imageCache.put(filePath, new SoftReference<Bitmap>(cacheBitmap));
					} else {
						// This fallback is the plain resource, without rounded corners.
						setImageResource(resId);
					}
				} 
				else { // 未被缓存
					beginDownload(sub);
				}
				
			}
			
		} else {// 缓存中无，从存储卡中读取
			if (cacheFile.exists()) { // 文件已被缓存
				Bitmap cacheBitmap = Utils.revitionImageSize(cacheFile.getAbsolutePath());
				if (cacheBitmap != null) {
					cacheBitmap = Utils.roundCorners(cacheBitmap, RoundAngleImageView.this, Utils.dip2px(mContext, ANGLE)) ;
				}		

				if (cacheBitmap != null) {
					setImageBitmap(cacheBitmap);
					imageCache.put(filePath, new SoftReference<Bitmap>(cacheBitmap));
				} else {
					setImageBitmap(Utils.roundCorners(BitmapFactory.decodeResource(mContext.getResources(), resId), RoundAngleImageView.this,Utils.dip2px(mContext, ANGLE)));
				}
			} else { //未被缓存
				beginDownload(sub);
			}

		}
	}
	
	/**
	 * First step: posts the key to "file-download-url". The reply, handled in finishListener,
	 * carries the URL to fetch. A reply that comes after setImageUrl moved this view on to another
	 * path is dropped, so the earlier picture is not fetched into the later path.
	 */
	private void beginDownload(String sub) {
		final String path = filePath;
		String platformUrl = "file-download-url";
		SNSP.SNSPString.Builder builder = SNSP.SNSPString.newBuilder();
		builder.setValue(sub);
		BrataLixAsyncClient aSynTask = new BrataLixAsyncClient(mContext,
				RoundAngleImageView.this) {
			@Override
			public void onSuccess(Message message) {
				if (path.equals(filePath)) {
					super.onSuccess(message);
				}
			}
		};
		aSynTask.postData(platformUrl, builder.build());
	}
	
	@Override
	public void onStartDownload() {
		
	}

	@Override
	public void onProgress(long currentSize, long totalSize) {
		
	}

	@Override
	public void onFinished(int errorCode, String filePath) {
		// Only code 1 counts as success. Any other code leaves the placeholder in place.
		if (errorCode == 1) {
			File downloadFile = new File(filePath);
			if (downloadFile.exists()) {
				FLog.i("log", "finishListener file exist()");
				Bitmap bitmap = BitmapFactory.decodeFile(downloadFile.getAbsolutePath());
				if (bitmap != null) {
					bitmap = Utils.roundCorners(bitmap, RoundAngleImageView.this, Utils.dip2px(mContext, ANGLE)) ;
				}		

				if (bitmap != null) {
					setImageBitmap(bitmap);
					imageCache.put(filePath,
							new SoftReference<Bitmap>(bitmap));
				}
			}
		}
	}

	@Override
	public void startListener() {
		
	}

	@Override
	public void finishListener(Message response) {

		SNSP.SNSPString msg = (SNSP.SNSPString) response;
		String url = msg.getValue();
		DownloadTask downloadTask = new DownloadTask(url, filePath, RoundAngleImageView.this);
		downloadTask.execute();
		
	}

	@Override
	public void failedListener(Throwable error) {
		
	}

	@Override
	public <T extends Message> Message getReponseClass() {
		return SNSP.SNSPString.getDefaultInstance();
	}
	

}
