/*
 * Adapts ResponseHandler callbacks to an AsyncTcpListener and forwards posts to AsyncClient, so a
 * caller supplies one listener that names the response type and receives start, success and
 * failure. This object is itself the response handler for every post. The listener is read on each
 * post, so it must be non-null before postData is called, while the callbacks tolerate null.
 */
package com.bratalix.mobile.client;

import android.content.Context;

import com.google.protobuf.Message;
import com.bratalix.mobile.snsp.protocol.SNSP;

public class BrataLixAsyncClient extends ResponseHandler {
	private AsyncClient client = new AsyncClient();

	private AsyncTcpListener mTcpListener;
	private Context mContext;
	
	public interface AsyncTcpListener{
		<T extends Message> Message getReponseClass();
		//消息接收成功
		void finishListener(Message message);
		//消息接收失败
		void failedListener(Throwable error);
		void startListener();
	}
	
	public BrataLixAsyncClient(Context context,AsyncTcpListener listener){
		mContext = context;
		mTcpListener = listener;
	}
	
	
	@Override
	public void onStart(){
		if(null != mTcpListener){
			mTcpListener.startListener();
		}
		
	}
	
	@Override
	public void onSuccess(Message message){
		if(null != mTcpListener){
			mTcpListener.finishListener(message);
		}
	}
	
	@Override
	public void onFailure(Throwable error){
		if(null != mTcpListener){
			mTcpListener.failedListener(error);
		}
	}
	
	

	public void setHeader(SNSP.Header header) {
		client.setHeader(header);
	}

	/**
	 * 发送消息
	 * 
	 * @param url
	 *            接口地址
	 * @param message
	 *            消息
	 */
	public void postData(String url, Message message) {
		// The listener's getReponseClass result is handed on as the response prototype that
		// decides how the reply is parsed.
		client.post(mContext, url, message,this, mTcpListener.getReponseClass());
	}

	public void postData(String url, Message message, String storage) {
		client.post(mContext, url, message, storage, this, mTcpListener.getReponseClass());
	}

	public void cancelPost() {
		client.cancelRequests(mContext, true);
	}
	
}
