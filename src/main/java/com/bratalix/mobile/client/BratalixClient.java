/*
 * Holds connection settings (host, port, header, timeout and storage path) and opens a new TCP
 * socket on each getChannel call, wrapping it in an OioRpcChannel. Constructors without a timeout
 * use 10 seconds, and those without a host and port read BratalixConfig.
 */
package com.bratalix.mobile.client;

import com.bratalix.mobile.BratalixConfig;
import com.bratalix.mobile.BratalixException;
import com.bratalix.mobile.snsp.protocol.SNSP;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class BratalixClient {
	private String host;
	private int port;
	private SNSP.Header header;
	private int timeout;
	/**
	 * Default path copied into each new channel unless setStorage replaced it.
	 */
	private String storage = "./temp";
	
	
	private static final int DEFAULT_TIMEOUT = 10000;

	public BratalixClient(String host, int port, SNSP.Header header, int timeout) {
		this.host = host;
		this.port = port;
		this.header = header;
		this.timeout = timeout;
	}

	public BratalixClient() {
		this(BratalixConfig.getHost(), BratalixConfig.getPort());
	}
	
	public BratalixClient(String host, int port) {
		this(host, port, SNSP.Header.getDefaultInstance(),DEFAULT_TIMEOUT);
	}
	
	public BratalixClient(SNSP.Header header) {
		this(BratalixConfig.getHost(), BratalixConfig.getPort() ,header,DEFAULT_TIMEOUT);
	}
	
	/**
	 * Every call opens a separate socket; the caller owns the returned channel and must close it.
	 * Any failure, such as an unreachable host or a connect timeout, surfaces as
	 * BratalixException.
	 */
	public OioRpcChannel getChannel(){
		try{
	    	Socket socket = new Socket();  
	    	SocketAddress socAddress = new InetSocketAddress(host, port);
	    	// The same timeout bounds the connect and every later read, so with AsyncRequest's
	    	// 20000 a server silent for 20 seconds fails the read.
	    	socket.connect(socAddress, timeout);
	    	socket.setKeepAlive(false);
	    	socket.setSoTimeout(timeout);
	    	// Disables Nagle batching so the single small request frame goes out immediately.
	    	socket.setTcpNoDelay(true);
		    OioRpcChannel channel = new OioRpcChannel(socket, header);
		    channel.setStorage(storage);
	    	return channel;
		}catch(Exception e){
			throw new BratalixException(e);
		}
	}
	
	public String getStorage() {
		return storage;
	}

	public void setStorage(String storage) {
		this.storage = storage;
	}

}
