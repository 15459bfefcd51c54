/*
 * Runs one protobuf RPC on a worker thread and reports progress to a ResponseHandler. The
 * constructor builds a BratalixClient from the app's host and port with a 20-second timeout. run()
 * sends start, makes up to three attempts, then sends finish, or finish followed by failure. Each
 * attempt opens a fresh socket channel, makes a blocking call and closes the channel. It passes
 * the parsed response to the handler unless the thread has been interrupted.
 */
package com.bratalix.mobile.client;

import android.util.Log;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.BratalixApp;
import com.bratalix.mobile.BratalixException;
import com.bratalix.mobile.BratalixNotLoginException;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.Utils;

public class AsyncRequest<T extends com.google.protobuf.Message> implements Runnable {

	private static final String			LOG_TAG				= AsyncRequest.class.getSimpleName();

	/**
	 * Milliseconds; BratalixClient applies it both to the socket connect and to each read via
	 * SO_TIMEOUT.
	 */
	private static final int			DEFAULT_TIMEOUT		= 20000;
	/**
	 * Total attempts, not extra retries: executionCount is pre-incremented, so failures make it 1
	 * and 2 (retry) and then 3 (stop), giving three calls.
	 */
	private static final int			REQUEST_RETRY_COUNT	= 3;

	private final BratalixClient			client;
	private final ResponseHandler		responseHandler;
	private Message						requestMessage;
	private SNSP.Header					header;
	private T							responsePrototype;
	private String						uri;

	/**
	 * Failed-attempt counter read and advanced only by makeRequestWithRetries.
	 */
	private int							executionCount		= 0;

	/**
	 * Start time of the latest attempt, set in makeRequest and read by run()'s failure log to
	 * report elapsed milliseconds.
	 */
	private long						currentTime;

	public AsyncRequest(final String uri, final SNSP.Header header, final Message requestMessage, String storage, final ResponseHandler responseHandler,
			final T responsePrototype) {
		this.uri = uri;
		this.requestMessage = requestMessage;
		this.responseHandler = responseHandler;
		this.responsePrototype = responsePrototype;
		this.header = header;

		String host = Utils.getHost(BratalixApp.getInstance());
		int port = Utils.getPort(BratalixApp.getInstance());
		android.util.Log.e(LOG_TAG, "host + port---->" + host + ":" + port);
		this.client = new BratalixClient(host, port, header, DEFAULT_TIMEOUT);
		// A null storage keeps BratalixClient's default path.
		if (storage != null) {
			this.client.setStorage(storage);
		}
	}

	@Override
	public void run() {
		try {
			if (responseHandler != null) {
				responseHandler.sendStartMessage();
			}

			makeRequestWithRetries();

			// On success the response was already delivered inside makeRequest, so the handler
			// sees start, response, then finish.
			if (responseHandler != null) {
				responseHandler.sendFinishMessage();
			}
		} catch (Exception e) {
			// On failure finish is sent before failure, so handlers see both, finish first.
			if (responseHandler != null) {
				responseHandler.sendFinishMessage();

				// 2.deal exception
				responseHandler.sendFailureMessage(e);
				FLog.e(LOG_TAG, e, "AsyncRequest run uri = %s, verion = %s,used time = %d", uri, header.getUserAgent(), System.currentTimeMillis()
						- currentTime);
			}

		}
	}

	private void makeRequest() throws Exception {
		// An interrupted thread makes this return without error, so the retry loop counts it as
		// success and no response or failure is sent.
		if (!Thread.currentThread().isInterrupted()) {
			OioRpcChannel channel = null;
			currentTime = System.currentTimeMillis();
			// channel create
			try {
				channel = client.getChannel();
			} catch (Exception e) {
				// Connection errors are rewrapped so they count as an ordinary failed attempt and
				// are retried.
				throw new BratalixException("\u5efa\u7acb\u8fde\u63a5\u9519\u8bef");
			}

			// log
			FLog.i(LOG_TAG, "makeRequest request uri = %s, verion = %s,time = %d", uri, header.getUserAgent(), currentTime);

			T responseResult = null;
			try {
				responseResult = channel.callBlockingMethod(uri, channel.newRpcController(), requestMessage, responsePrototype);
			} catch (BratalixNotLoginException e) {
				channel.close();
				throw e;
			} catch (Exception e) {
				channel.close();
				android.util.Log.e("LOG_TAG", "---------e.getMessage() = " + e.getMessage());
				android.util.Log.e("LOG_TAG", "---------e.toString() = " + e.toString());
				// The channel reports an EXCEPTION status with the status name as its message;
				// such an error is wrapped whole, while any other error gets the fixed message
				// with e as cause.
				if (e != null && e.getMessage() != null && !"".equals(e.getMessage()) && e.getMessage().contains(SNSP.ResponseStatus.EXCEPTION + "")) {
					throw new BratalixException(e);
				}
				throw new BratalixException("callBlockingMethod\u9519\u8bef", e);
			}

			try {
				channel.close();
			} catch (Exception e) {
				FLog.e(LOG_TAG, "[makeRequest]", e);
			} finally {
				channel.close();
			}

			// log
			FLog.i(LOG_TAG, "makeRequest reponse uri = %s ,version = %s time = %d,used time = %d", uri, header.getUserAgent(), currentTime,
					System.currentTimeMillis() - currentTime);

			// An interrupt that arrives during the call still suppresses delivery of the result.
			if (!Thread.currentThread().isInterrupted()) {
				if (responseHandler != null) {
					responseHandler.sendResponseMessage(responseResult);
				}
			}
		}
	}

	private void makeRequestWithRetries() throws Exception {
		boolean retry = true;
		Exception cause = null;
		// Example: if every attempt fails, executionCount goes 1, 2, 3, the loop ends and the
		// third exception is thrown; a success on the second attempt returns at once.
		while (retry) {
			try {
				makeRequest();
				return;
			} catch (Exception e) {
				cause = e;
				retry = (++executionCount < REQUEST_RETRY_COUNT);
			}
		}
		throw cause;
	}

}
