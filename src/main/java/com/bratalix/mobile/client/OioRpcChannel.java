/*
 * Performs one blocking request-response exchange over an already-connected socket. It wraps the
 * caller's message in an SNSP Request carrying the header and the uri, writes it length-delimited
 * and reads back one delimited SNSP Response. Non-OK statuses become exceptions, and content is
 * parsed into the prototype's type. close() shuts the streams and the socket while ignoring
 * errors; callers use one channel for one call and then close it.
 */
package com.bratalix.mobile.client;

import com.google.protobuf.Message;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;
import com.bratalix.mobile.BratalixException;
import com.bratalix.mobile.BratalixNotLoginException;
import com.bratalix.mobile.snsp.SNSPVoid;
import com.bratalix.mobile.snsp.protocol.SNSP;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class OioRpcChannel {

	
	private OutputStream os = null;
	private InputStream is = null;
	private InputStream bsis = null;
	private OutputStream bsos = null;
	private Socket socket;
	private SNSP.Header header;
	private String storage;
	
	public OioRpcChannel(Socket socket, SNSP.Header header) {
		this.socket = socket;
		this.header = header;
		
	}

	public RpcController newRpcController() {
		
		return new OioRpcController();
	}

	private SNSP.Request buildRequest(String uri, Message request) {
		SNSP.Request.Builder requestBuilder = SNSP.Request.newBuilder();
		SNSP.Header.Builder headerBuilder = SNSP.Header.newBuilder().mergeFrom(header);
		requestBuilder.setHeader(headerBuilder.build()).setUri(uri);
		// A null request gives a Request with no content field set, which differs from one with
		// empty content.
		if(request == null) {
			return requestBuilder.build();
		}else {
			return requestBuilder.setContent(request.toByteString()).build();
		}

	}

	public <T extends Message> T callBlockingMethod(String uri, RpcController controller, Message request,
			T responsePrototype) throws ServiceException {
		SNSP.Request snspRequestMessage = buildRequest(uri, request);
		
		SNSP.Response snspResponse= null;
		try {
			os = socket.getOutputStream();
			is = socket.getInputStream();
			// 发送请求数据
			snspRequestMessage.writeDelimitedTo(os);
			// parseDelimitedFrom returns null when the stream ends before any byte arrives, which
			// is handled below as an unknown error.
			snspResponse = SNSP.Response.parseDelimitedFrom(is);
			// KICKOFF maps to the not-login exception. EXCEPTION uses the enum name alone as the
			// message, which AsyncRequest matches with contains. Other statuses include the
			// content as UTF-8 text when present, or else a fixed text.
			if (snspResponse != null && ! SNSP.ResponseStatus.OK.equals(snspResponse.getStatus())) {
				if (SNSP.ResponseStatus.KICKOFF.equals(snspResponse.getStatus())) {
					throw new BratalixNotLoginException();
				} else if (SNSP.ResponseStatus.EXCEPTION.equals(snspResponse.getStatus())) {
					throw new BratalixException(snspResponse.getStatus() + "");
				} else if(snspResponse.hasContent()){
					throw new BratalixException("responseStatus = " + snspResponse.getStatus() + ", " + snspResponse.getContent().toStringUtf8());
				}else{
					throw new BratalixException("responseStatus = " + snspResponse.getStatus()+ ", \u672a\u77e5\u4e1a\u52a1\u9519\u8bef");
				}
			}

			com.google.protobuf.Message tempResponse = null;
			if(snspResponse == null){
				throw new BratalixException("\u672a\u77e5\u4e1a\u52a1\u9519\u8bef");
			}else if (!snspResponse.hasContent() && responsePrototype instanceof SNSPVoid.Void) {
				System.err.print("!response.hasContent()");
				tempResponse = SNSPVoid.Void.getDefaultInstance();
			} else {
				// 按响应原型的类型解析返回内容
				tempResponse = responsePrototype.getDefaultInstanceForType().newBuilderForType()
						.mergeFrom(snspResponse.getContent()).build();
			}
			// The builder came from responsePrototype's own type, or the Void branch ran for a
			// Void prototype, so the result has the caller's type.
			return (T) tempResponse;
		} 
		catch (BratalixNotLoginException e) {
			throw e;
		} 
		catch (BratalixException e) {
			throw e;
		}
		catch (Exception e) {
			throw new BratalixException("\u672a\u77e5\u9519\u8bef", e);
		}

	}

	/**
	 * Each resource is closed in its own try, so one failure does not stop the rest, and the
	 * socket is closed last.
	 */
	public void close() {
		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {
			}
		}

		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
			}
		}

		if (bsos != null) {
			try {
				bsos.close();
			} catch (Exception e) {
			}
		}

		if (bsis != null) {
			try {
				bsis.close();
			} catch (Exception e) {
			}
		}

		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	public void setStorage(String storage) {
		this.storage = storage;
	}
}
