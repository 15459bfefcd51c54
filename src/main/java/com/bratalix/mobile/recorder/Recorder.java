/*
 * Wraps one MediaRecorder at a time: startRecording creates and starts it, stop ends and releases
 * it, and any failure releases it through fail. Each change goes out both as a broadcast and to
 * the optional listener. setState sends the recording flag and fail sends the error code.
 */
package com.bratalix.mobile.recorder;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;

import com.andruby.logutils.FLog;

import java.io.IOException;

/**
 * Records a voice clip (AMR narrow band) into a file. Each start and stop is announced by the
 * "com.android.soundrecorder.broadcast" broadcast with the "is_recording" extra, a failure with
 * "error_code"; the chat screens send the clip when they hear is_recording = false.
 */
public class Recorder {
	private static final String LOG_TAG = "Recorder";
	private static final String RECORDER_BROADCAST = "com.android.soundrecorder.broadcast";

	/**
	 * IDLE_STATE and RECORDING_STATE are the only values passed to onStateChanged, and
	 * INTERNAL_ERROR is the only error code.
	 */
	private static final int IDLE_STATE = 0;
	private static final int RECORDING_STATE = 1;
	private static final int INTERNAL_ERROR = 2;

	public interface OnStateChangedListener {
		void onStateChanged(int state);

		void onError(int error);
	}

	private Context mContext;
	private MediaRecorder mRecorder;
	private OnStateChangedListener mOnStateChangedListener;

	public Recorder(Context context) {
		mContext = context;
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mOnStateChangedListener = listener;
	}

	/**
	 * AMR narrow band has one rate only, so highQuality does not change the recording.
	 */
	public void startRecording(int outputFormat, String path, boolean highQuality, long maxFileSize) {
		// The setters run in the order MediaRecorder requires: source, format, encoder and output
		// file, then prepare and start.
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(outputFormat);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(path);
			// Zero or a negative size leaves the file size unlimited.
			if (maxFileSize > 0) {
				mRecorder.setMaxFileSize(maxFileSize);
			}
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			FLog.e(LOG_TAG, e, "startRecording path = %s", path);
			fail();
			return;
		} catch (RuntimeException e) {
			// Catches IllegalStateException and other runtime errors from the setters, prepare or
			// start, and handles them like the IOException.
			FLog.e(LOG_TAG, e, "startRecording path = %s", path);
			fail();
			return;
		}
		setState(RECORDING_STATE);
	}

	public void stop() {
		// Has no effect when nothing is recording, so a second stop returns at once.
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// Stopping right after start leaves no valid clip.
			FLog.e(LOG_TAG, e, "stop");
			fail();
			return;
		}
		// Released only after a successful stop; when stop fails, fail releases it instead and the
		// listener gets onError rather than IDLE_STATE.
		mRecorder.release();
		mRecorder = null;
		setState(IDLE_STATE);
	}

	public int getMaxAmplitude() {
		// Returns zero when idle, so a level meter polling this shows silence.
		if (mRecorder == null) {
			return 0;
		}
		return mRecorder.getMaxAmplitude();
	}

	private void setState(int state) {
		Intent intent = new Intent(RECORDER_BROADCAST);
		// is_recording is true only for RECORDING_STATE.
		intent.putExtra("is_recording", state == RECORDING_STATE);
		mContext.sendBroadcast(intent);
		if (mOnStateChangedListener != null) {
			mOnStateChangedListener.onStateChanged(state);
		}
	}

	private void fail() {
		// Nulling the field means a later stop or getMaxAmplitude returns early.
		mRecorder.release();
		mRecorder = null;
		Intent intent = new Intent(RECORDER_BROADCAST);
		intent.putExtra("error_code", INTERNAL_ERROR);
		mContext.sendBroadcast(intent);
		if (mOnStateChangedListener != null) {
			mOnStateChangedListener.onError(INTERNAL_ERROR);
		}
	}
}
