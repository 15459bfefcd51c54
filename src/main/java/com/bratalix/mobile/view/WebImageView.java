/*
 * Loads an image into an ImageView with rounded corners, using the square variant when the layout
 * declares equal width and height. setLocalImage only reads from the shared soft-reference cache
 * or from a file. setImageUrl draws a placeholder, then tries the cache, the file and finally a
 * two-step download: beginDownload posts a key to "file-download-url", finishListener starts a
 * DownloadTask for the returned URL into filePath, and onFinished decodes, rounds and caches it.
 * An optional IProgressListener receives start, percent and completion, and failures show a short
 * toast.
 */
package com.bratalix.mobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.DownloadTask;
import com.bratalix.mobile.util.DownloadTaskListener;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class WebImageView extends ImageView implements DownloadTaskListener ,BrataLixAsyncClient.AsyncTcpListener{
	/**
	 * Width and height in pixels, read in init from the layout attributes. They stay 0 for the
	 * single-argument constructor, which skips init.
	 */
	public int width = 0;
	public int height = 0;	
	private boolean isSquare = false;
	public static int ANGLE = 5;
	private static final String LOG_TAG = WebImageView.class.getName();
	/**
	 * Shared by all instances. setLocalImage keys entries by file name or relative string, while
	 * setImageUrl keys them by the full local path ending in "_min".
	 */
	private static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private String filePath;
	private Context mContext;
	public static final String SMALL_KEY = "?imageView/1/w/128/h/128/q/100";
	
	private IProgressListener mProgressListener;
	
	
	/**
	 * Called with showProgress(true) when a download starts and setProgress with a percentage from
	 * 0 to 100 while it runs, then 100 when it ends.
	 */
	public interface IProgressListener {
		void showProgress(boolean show);
		void setProgress(int progress); 
	};
	
	public WebImageView(Context context) {		
		super(context);
		mContext = context;
	}

	public WebImageView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		mContext = context;
		init(context,attrs);
	}

	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init(context,attrs);
	}	
	
	private void init(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.layout_width,
						android.R.attr.layout_height });

		// Indexes 0 and 1 follow the order of the attribute array above. A missing attribute
		// yields 0.
		width = typedArray.getDimensionPixelSize(0, 0);
		height = typedArray.getDimensionPixelSize(1, 0);
		
		// For example, a layout of 48dp by 48dp resolves to the same pixel count for both sides
		// and selects roundCornersSquare. A width of 0 never counts as square.
		if (width > 0 && width == height) {
			isSquare = true;
			FLog.i("WebImageView", "isSquare=true");
		}
	}

	/**
	 * Never downloads and draws no placeholder. If the entry and the file are both missing, the
	 * view keeps whatever it showed before.
	 */
	public void setLocalImage(String urlWithoutDomain) {
		if (urlWithoutDomain == null || urlWithoutDomain.length() == 0) {
			return;
		}
		File cacheFile = null;
		if(urlWithoutDomain.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
			cacheFile = new File(urlWithoutDomain);
			// The cache key becomes the file name alone, not the full external path.
			urlWithoutDomain = cacheFile.getName();
		}else {
			cacheFile = new File(SysConstants.FILE_DIR_ROOT + urlWithoutDomain);
		}
		
		FLog.i("bitmap", "setLocalImage file path = %s,file uri = %s", cacheFile.getAbsoluteFile(), urlWithoutDomain);
		
		
		if (imageCache.containsKey(urlWithoutDomain)) {
			Bitmap b = imageCache.get(urlWithoutDomain).get();
			if (b != null) {
				setImageBitmap(imageCache.get(urlWithoutDomain).get());
			}
			else {				
				if (cacheFile.exists()) {// 文件已被缓存
					
					Bitmap cacheBitmap = null;
					if (isSquare) {
						cacheBitmap = Utils.revitionImageSize(cacheFile.getAbsolutePath());
						cacheBitmap = Utils.roundCornersSquare(cacheBitmap, WebImageView.this, Utils.dip2px(mContext, ANGLE)) ;
					}else {
						cacheBitmap = Utils.roundCorners(Utils.revitionImageSize(cacheFile.getAbsolutePath()),this, Utils.dip2px(mContext, ANGLE));
					}
					
					if (cacheBitmap != null) {
						setImageBitmap(cacheBitmap);
						imageCache.put(urlWithoutDomain,
								new SoftReference<Bitmap>(cacheBitmap));
					} else {
						showError();
					}
				} 
			}
			
		} else {// 缓存中无，从存储卡中读取
			if (cacheFile.exists()) { // 文件已被缓存
				
				
				Bitmap cacheBitmap = null;
				if (isSquare) {
					cacheBitmap = Utils.revitionImageSize(cacheFile.getAbsolutePath());
					cacheBitmap = Utils.roundCornersSquare(cacheBitmap, WebImageView.this, Utils.dip2px(mContext, ANGLE)) ;
				}else {
					cacheBitmap = Utils.roundCorners(Utils.revitionImageSize(cacheFile.getAbsolutePath()),this, Utils.dip2px(mContext, ANGLE));
				}

				if (cacheBitmap != null) {
					FLog.i("bitmap", "cacheFile  WH = "+cacheBitmap.getWidth() + " " + cacheBitmap.getHeight());
					setImageBitmap(cacheBitmap);
					imageCache.put(urlWithoutDomain,new SoftReference<Bitmap>(cacheBitmap));
				} 
			} 

		}
	}

	/**
	 * sub is the remote key, and urlWithoutDomain decides only emptiness and whether the path is
	 * external. For example, sub "a/b.jpg" with a non-external urlWithoutDomain gives filePath
	 * FILE_DIR_ROOT + "a/b.jpg_min" and the request key "a/b.jpg" followed by SMALL_KEY.
	 */
	public void setImageUrl(String sub, String urlWithoutDomain, int resId) {
		
		Bitmap bitmapOrg = BitmapFactory.decodeResource(mContext.getResources(), resId);
		
		// The placeholder uses 15 raw pixels, not ANGLE in dp. For an empty urlWithoutDomain it
		// stays up and the toast is shown as well, and a pending reply is dropped.
		setImageBitmap(Utils.roundCorners(bitmapOrg, WebImageView.this, 15));
		if (urlWithoutDomain == null || urlWithoutDomain.length() == 0) {
			filePath = null;
			showError();
			return;
		}
		
		
		if(urlWithoutDomain.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())){
			filePath = urlWithoutDomain;
			
		}else {
			filePath = SysConstants.FILE_DIR_ROOT + sub+"_min";
			sub = sub + SMALL_KEY;
		}
		File cacheFile = new File(filePath);
		// A present key can hold a collected bitmap, so the else branch reloads from the file or
		// downloads.
		if (imageCache.containsKey(filePath)) {
			Bitmap b = imageCache.get(filePath).get();
			if (b != null) {
				setImageBitmap(imageCache.get(filePath).get());
			} 
			else {				
				if (cacheFile.exists()) {// 文件已被缓存
					
					Bitmap cacheBitmap = null;
					if (isSquare) {
						cacheBitmap = Utils.revitionImageSize(cacheFile.getAbsolutePath());
						if(cacheBitmap != null){
							cacheBitmap = Utils.roundCornersSquare(cacheBitmap, WebImageView.this, Utils.dip2px(mContext, ANGLE)) ;
							FLog.i("WebImageView", "Utils.roundCornersSquare");
						}
						
					}else {
						cacheBitmap = Utils.revitionImageSize(cacheFile.getAbsolutePath());
						if(cacheBitmap != null){
							cacheBitmap = Utils.roundCorners(cacheBitmap,this, Utils.dip2px(mContext, ANGLE));
						}
						
					}

					if (cacheBitmap != null) {
						
						setImageBitmap(cacheBitmap);
						imageCache.put(filePath,new SoftReference<Bitmap>(cacheBitmap));
					} else {
						showError();
					}
				} 
				else {//未缓存
					// The entry was collected and the file is gone, so the picture is fetched
					// again.
					beginDownload(sub);
				}
				
			}
			
		} else {//未在缓存中，从存储卡中读取
			if (cacheFile.exists()) { // 文件已被缓存
				
				Bitmap cacheBitmap = null;
				if (isSquare) {
					cacheBitmap = Utils.revitionImageSize(cacheFile.getAbsolutePath());
					if(cacheBitmap != null){
						cacheBitmap = Utils.roundCornersSquare(cacheBitmap, WebImageView.this, Utils.dip2px(mContext, ANGLE)) ;
						FLog.i("WebImageView", "Utils.roundCornersSquare");
					}
					
				}else {
					cacheBitmap = Utils.revitionImageSize(cacheFile.getAbsolutePath());
					if(cacheBitmap != null){
						cacheBitmap = Utils.roundCorners(cacheBitmap,this, Utils.dip2px(mContext, ANGLE));
					}
				}

				if (cacheBitmap != null) {
					FLog.i("bitmap", "cacheFile  WH = "+cacheBitmap.getWidth() + " " + cacheBitmap.getHeight());
					setImageBitmap(cacheBitmap);
					imageCache.put(filePath,new SoftReference<Bitmap>(cacheBitmap));
				} else {
					showError();
				}
			} else { //未被缓存
				beginDownload(sub);
			}

		}
	}
	
	/**
	 * First step of the download. The reply in finishListener carries the URL, which is then
	 * fetched into filePath. A reply that comes after setImageUrl moved this view on to another
	 * path is dropped, so the earlier picture is not fetched into the later path.
	 */
	private void beginDownload(String sub) {
		// Snapshot compared in onSuccess. A reply for a path this view has moved away from is
		// dropped before finishListener.
		final String path = filePath;
		String platformUrl = "file-download-url";
		SNSP.SNSPString.Builder builder = SNSP.SNSPString.newBuilder();
		builder.setValue(sub);
		BrataLixAsyncClient aSynTask = new BrataLixAsyncClient(mContext,WebImageView.this) {
			@Override
			public void onSuccess(Message message) {
				if (path.equals(filePath)) {
					super.onSuccess(message);
				}
			}
		};
		aSynTask.postData(platformUrl, builder.build());
	}
	
	private void showError()
	{
		// Used for an empty URL, undecodable files, failed requests and failed downloads alike.
		Toast.makeText(mContext, mContext.getResources().getString(R.string.net_slowly), Toast.LENGTH_SHORT).show();
	}
	
	public void setProgressListener(IProgressListener progressListener) {
		this.mProgressListener = progressListener;
	}
	
	@Override
	public void onStartDownload() {
		if (mProgressListener != null) {
			mProgressListener.showProgress(true);
		}
	}

	@Override
	public void onProgress(long currentSize, long totalSize) {
		if(mProgressListener != null) {
			// Multiplying before dividing keeps the integer percentage exact enough. For example,
			// 512 of 2048 bytes gives 51200 / 2048 = 25.
			mProgressListener.setProgress((int)(currentSize * 100 / totalSize));
		}
	}

	@Override
	public void onFinished(int errorCode, String filePath) {
		// Only code 0 counts as failure. Any other code is treated as a finished download.
		if(errorCode == 0) {
			showError();
		} else {
			File downloadFile = new File(filePath);
			if (downloadFile.exists()) {
				Bitmap bitmap = null;
				if (isSquare) {
					bitmap = BitmapFactory.decodeFile(downloadFile.getAbsolutePath());
					if(bitmap != null){
						bitmap = Utils.roundCornersSquare(bitmap, WebImageView.this, Utils.dip2px(mContext, ANGLE)) ;
						FLog.i("WebImageView", "Utils.roundCornersSquare");
					}
				}else {
					bitmap = BitmapFactory.decodeFile(downloadFile.getAbsolutePath());
					if(bitmap != null){
						bitmap = Utils.roundCorners(bitmap, this, Utils.dip2px(mContext, ANGLE)) ;
					}
				}
	
				if (bitmap != null) {
					// With a listener set, the bitmap is only cached and reported as 100%. It
					// reaches the view through the cache on a later setImageUrl call.
					if(mProgressListener != null) {
						mProgressListener.setProgress(100);
					} else {
						setImageBitmap(bitmap);
					}
					// The key is the download target, which matches filePath at request time, so
					// setImageUrl for the same path hits this entry.
					imageCache.put(filePath, new SoftReference<Bitmap>(bitmap));
				}
			} else {
				// A missing file still reports 100% to a listener, and the toast appears only when
				// no listener is set.
				if (mProgressListener != null) {
					mProgressListener.setProgress(100);
				} else {
					showError();
				}
			}
		}
	}

	@Override
	public void finishListener(Message response) {
		SNSP.SNSPString msg = (SNSP.SNSPString) response;
		String url = msg.getValue();
		// The guard in beginDownload keeps filePath equal to the path the key was requested for.
		DownloadTask downloadTask = new DownloadTask(url, filePath, WebImageView.this);
		downloadTask.execute();
	}

	@Override
	public void failedListener(Throwable error) {
		// A failed key request leaves the placeholder and shows the toast.
		showError();
	}

	@Override
	public <T extends Message> Message getReponseClass() {
		// Must match the SNSPString cast in finishListener.
		return SNSP.SNSPString.getDefaultInstance();
	}

	@Override
	public void startListener() {

	}
	
	
}
