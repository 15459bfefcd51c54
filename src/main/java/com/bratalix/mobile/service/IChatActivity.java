/*
 * Declares the four callbacks that a chat screen implements for the service. Stub is a Binder that
 * returns itself from asBinder, so the service holds the screen's own object and calls it
 * in-process, without marshalling.
 */
package com.bratalix.mobile.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callbacks of ChatService to the chat screen: send status, upload progress, room id and new
 * messages. The screen hands its Stub to the service in the app's one process.
 */
public interface IChatActivity extends IInterface {

	void updateSendMsg(int msgId) throws RemoteException;

	void updateSendProgress(int msgId, int progress) throws RemoteException;

	void updateRoomId(long roomId) throws RemoteException;

	void updateMsg() throws RemoteException;

	public static abstract class Stub extends Binder implements IChatActivity {

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
