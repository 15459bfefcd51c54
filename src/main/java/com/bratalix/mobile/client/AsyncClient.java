/*
 * Submits each request as an AsyncRequest to one cached thread pool shared by all clients. A weak
 * reference to its Future is recorded under the Context that started it. cancelRequests later
 * removes that Context's list and cancels whichever futures are still reachable. A header set
 * through setHeader replaces the default one for every later post on this client.
 */
package com.bratalix.mobile.client;

import android.content.Context;

import com.google.protobuf.Message;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.Utils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs AsyncRequests on background threads and keeps their futures per Context, so that a
 * screen can cancel what it started.
 */
public class AsyncClient {
	/**
	 * Static, so all AsyncClient instances share the same threads; a cached pool creates threads
	 * as needed and reuses idle ones.
	 */
	private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

	/**
	 * Keys are held weakly, so a Context that is no longer referenced drops its list; every access
	 * synchronizes on the map itself.
	 */
	private final Map<Context, List<WeakReference<Future<?>>>> requestMap = new WeakHashMap<Context, List<WeakReference<Future<?>>>>();
	private SNSP.Header header;

	public void setHeader(SNSP.Header header) {
		this.header = header;
	}

	public void post(Context context, String uri, Message request, ResponseHandler responseHandler,
			Message responsePrototype) {
		// Passes a null storage.
		post(context, uri, request, null, responseHandler, responsePrototype);
	}

	public void post(Context context, String uri, Message request, String storage,
			ResponseHandler responseHandler, Message responsePrototype) {
		// Without a header set by the caller, requests carry the logged-in user's one.
		SNSP.Header requestHeader = header != null ? header : Utils.getDefaultHeader(context);
		Future<?> future = THREAD_POOL.submit(new AsyncRequest<Message>(uri, requestHeader, request, storage,
				responseHandler, responsePrototype));
		// A request posted with a null context is not tracked, so cancelRequests can never reach
		// it.
		if (context != null) {
			synchronized (requestMap) {
				List<WeakReference<Future<?>>> requestList = requestMap.get(context);
				if (requestList == null) {
					requestList = new LinkedList<WeakReference<Future<?>>>();
					requestMap.put(context, requestList);
				}
				// Held weakly, so a future that nothing else still references can be collected and
				// is then skipped at cancel time.
				requestList.add(new WeakReference<Future<?>>(future));
			}
		}
	}

	public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		List<WeakReference<Future<?>>> requestList;
		synchronized (requestMap) {
			// The list is removed under the lock and cancelled outside it; a Context with no
			// requests does nothing.
			requestList = requestMap.remove(context);
		}
		if (requestList != null) {
			for (WeakReference<Future<?>> requestRef : requestList) {
				Future<?> future = requestRef.get();
				if (future != null) {
					future.cancel(mayInterruptIfRunning);
				}
			}
		}
	}
}
