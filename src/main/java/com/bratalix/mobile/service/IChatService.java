/*
 * Declares the service side and a Stub that registers itself under DESCRIPTOR in its constructor.
 * asInterface looks up the interface locally on the given binder, so a binder from this process
 * gives back the service object itself.
 */
package com.bratalix.mobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What ChatService offers to a bound chat screen: queue a stored message for sending, and take
 * the screen that gets the progress callbacks. Chat screen and service share one process, so
 * the binder is the service's own Stub.
 */
public interface IChatService extends IInterface {

	void setUploadActivity(IChatActivity activity) throws RemoteException;

	void sendMsg(int msgId) throws RemoteException;

	public static abstract class Stub extends Binder implements IChatService {
		private static final String DESCRIPTOR = "com.bratalix.mobile.service.IChatService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IChatService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// There is no proxy: a binder with no local interface under DESCRIPTOR yields null.
			return (IChatService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
