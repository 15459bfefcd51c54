/*
 * Shows an avatar with rounded corners inside a search result grid. It first draws a rounded
 * placeholder, then tries a static soft-reference cache, then a file on storage, and otherwise
 * starts a two-step download: beginDownload posts a key, finishListener fetches the returned URL
 * into filePath, and onFinished decodes and rounds the file. The finished bitmap is not set on
 * this view. It is put in the cache and the adapter is told to refresh, so the next setImageUrl
 * call for that path finds it in memory.
 */
package com.bratalix.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ImageView;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.adapter.SearchContactListAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.DownloadTask;
import com.bratalix.mobile.util.DownloadTaskListener;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SerachRoundAngleImageView extends ImageView implements DownloadTaskListener , BrataLixAsyncClient.AsyncTcpListener{
	public static int ANGLE = 7;
	private static final String LOG_TAG = WebImageView.class.getName();
	/**
	 * Shared by every instance of this class and keyed by local file path. The SoftReference can
	 * be cleared under memory pressure, which is why a hit still checks get() for null and falls
	 * back to the file.
	 */
	private static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Reset by each setImageUrl call and read later in finishListener as the download target. A
	 * recycled view that gets a new URL before the reply drops the earlier reply (beginDownload).
	 */
	private String filePath;
	public static final String SMALL_KEY = "?imageView/1/w/128/h/128/q/100";
	private Context mContext;
	private SearchContactListAdapter mAdapter;
	String mKey = null;

	public SerachRoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public SerachRoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public SerachRoundAngleImageView(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * The adapter is kept for onFinished. For example, "a/b.jpg" gives filePath FILE_DIR_ROOT +
	 * "a/b.jpg_min" and the request key "a/b.jpg" followed by SMALL_KEY.
	 */
	public void setImageUrl(String urlWithoutDomain, int resId , SearchContactListAdapter adapter , GridView gridview) {
		mAdapter = adapter;
		Bitmap bitmapOrg = BitmapFactory.decodeResource(mContext.getResources(), resId);
		 
		setImageBitmap(Utils.roundCorners(bitmapOrg, SerachRoundAngleImageView.this, 15));
		
		if (urlWithoutDomain == null || urlWithoutDomain.length() == 0) {
			return;
		}
		String sub = urlWithoutDomain;
		// A path already on external storage is read in place, and the same string is sent as the
		// key if it has to be downloaded.
		if(urlWithoutDomain.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
			filePath = urlWithoutDomain;
			
		}else {
			filePath = SysConstants.FILE_DIR_ROOT + urlWithoutDomain+"_min";
			sub = urlWithoutDomain + SMALL_KEY; 
		}
		File cacheFile = new File(filePath);
		FLog.i(LOG_TAG, "setImageUrl file path = %s,file uri = %s angle=%d", cacheFile.getAbsoluteFile(), sub , Utils.dip2px(mContext, ANGLE));		
		if (imageCache.containsKey(filePath)) {
			// The key can be present while its bitmap has been collected, so a null here means
			// "reload", not "missing".
			Bitmap b = imageCache.get(filePath).get();
			if (b != null) {
				setImageBitmap(imageCache.get(filePath).get());
			}
			else {				
				if (cacheFile.exists()) {// 文件已被缓存
					Bitmap cacheBitmap = Utils.revitionImageSize(cacheFile.getAbsolutePath());
					if (cacheBitmap != null) {
						cacheBitmap = Utils.roundCorners(cacheBitmap, SerachRoundAngleImageView.this, Utils.dip2px(mContext, ANGLE)) ;
					}				
					if (cacheBitmap != null) {					
						setImageBitmap(cacheBitmap);
						imageCache.put(filePath, new SoftReference<Bitmap>(cacheBitmap));
					} else {
						// On a decode failure this branch shows the raw resource without rounding,
						// while the branch at the end of the method rounds it with ANGLE.
						setImageResource(resId);
					}
				} 
				else { // 未被缓存
					// Reached when the entry was collected and the file is gone too.
					beginDownload(sub);
				}
				
			}
			
		} else {// 缓存中无，从存储卡中读取
			if (cacheFile.exists()) { // 文件已被缓存
				Bitmap cacheBitmap = Utils.revitionImageSize(cacheFile.getAbsolutePath());
				if (cacheBitmap != null) {
					cacheBitmap = Utils.roundCorners(cacheBitmap, SerachRoundAngleImageView.this, Utils.dip2px(mContext, ANGLE)) ;
				}		

				if (cacheBitmap != null) {
					setImageBitmap(cacheBitmap);
					imageCache.put(filePath, new SoftReference<Bitmap>(cacheBitmap));
				} else {
					setImageBitmap(Utils.roundCorners(BitmapFactory.decodeResource(mContext.getResources(), resId), SerachRoundAngleImageView.this,Utils.dip2px(mContext, ANGLE)));
				}
			} else { //未被缓存
				beginDownload(sub);
			}

		}
	}
	
	/**
	 * The reply to this post arrives in finishListener and holds the URL to download. A reply that
	 * comes after setImageUrl moved this view on to another path is dropped, so the earlier
	 * picture is not fetched into the later path.
	 */
	private void beginDownload(String sub) {
		mKey = sub;
		// Snapshot of the target path. It is compared with the live field when the reply arrives.
		final String path = filePath;
		String platformUrl = "file-download-url";
		SNSP.SNSPString.Builder builder = SNSP.SNSPString.newBuilder();
		builder.setValue(sub);
		BrataLixAsyncClient aSynTask = new BrataLixAsyncClient(mContext,
				SerachRoundAngleImageView.this) {
			@Override
			public void onSuccess(Message message) {
				// filePath is read at reply time. If setImageUrl has run again since the post, the
				// reply never reaches finishListener.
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
		// Only code 1 counts as success. Any other code leaves the placeholder as it is.
		if (errorCode == 1) {
			File downloadFile = new File(filePath);
			if (downloadFile.exists()) {
				FLog.i("log", "finishListener file exist()");
				Bitmap bitmap = BitmapFactory.decodeFile(downloadFile.getAbsolutePath());
				if (bitmap != null) {
					bitmap = Utils.roundCorners(bitmap, SerachRoundAngleImageView.this, Utils.dip2px(mContext, ANGLE)) ;
				}		

				if (bitmap != null) {
					// The bitmap is cached under the download target, which equals filePath from
					// setImageUrl. The adapter refresh rebinds the grid, and that rebinding is how
					// the image reaches the screen.
					imageCache.put(filePath, new SoftReference<Bitmap>(bitmap));
					if(mAdapter != null)
						mAdapter.notifyDataSetChanged();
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
		// Because of the guard in beginDownload, filePath here is still the path the request was
		// made for.
		DownloadTask downloadTask = new DownloadTask(url, filePath, SerachRoundAngleImageView.this);
		downloadTask.execute();
		
	}

	@Override
	public void failedListener(Throwable error) {
		
	}

	@Override
	public <T extends Message> Message getReponseClass() {
		// Must match the cast in finishListener, which treats every reply as an SNSPString.
		return SNSP.SNSPString.getDefaultInstance();
	}
	

}
