/*
 * Plays a voice message's audio file on tap and animates its icon while the clip plays. The
 * player, the playing flag and the last started animation are static, so all instances share one
 * playback. A tap while anything is playing stops it, even if it started from another view, and
 * the next tap starts this view's clip. The first tap on an unread message also marks it read in
 * memory, on screen and in the database.
 */
package com.bratalix.mobile.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.andruby.logutils.FLog;
import com.bratalix.mobile.R;
import com.bratalix.mobile.db.DBAdapter;

import java.io.File;
import java.io.IOException;

public class PlayAudioView extends ImageView implements View.OnClickListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener{
	private     static final String LOG_TAG = PlayAudioView.class.getSimpleName();
	/**
	 * Shared by every instance. startPlay releases any old player first and then creates a new
	 * one.
	 */
	private static MediaPlayer mPlayer; 
	private static boolean isPlaying = false;
	private String mAudioPath;
	private AnimationDrawable animationDrawable;
	private  Context context;
	private  int readState;
	private  ImageView ivReadState;
	private com.bratalix.mobile.data.Message msg;
	/**
	 * The animation of whichever view started playback last, so a tap on another view can stop it.
	 */
	private  static AnimationDrawable stopAnimation;
	

	
	
	public PlayAudioView(Context context) {
		this(context, null);
	}
	
	public PlayAudioView(Context context, AttributeSet attrs){
		this(context, attrs,R.layout.audio_view);
	}
	
	public PlayAudioView(Context context, AttributeSet attrs, int resid) {
		super(context, attrs);
		this.context=context;
		init(attrs);
	}

	public void init(AttributeSet attrs){
		// The drawable must be an AnimationDrawable, here and in setImageResource and onClick, or
		// the cast throws.
		animationDrawable = (AnimationDrawable) getDrawable();
		this.setOnClickListener(this);
	}

	public void setAudioPath(String path){
		mAudioPath = path;
		postInvalidate();
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		 animationDrawable = (AnimationDrawable) getDrawable();	
	}
	
	public void setReadState(ImageView ivReadState,final com.bratalix.mobile.data.Message msg) {
		this.msg=msg;
		// 0 means unread; onClick then flips it to 1 and persists it.
		readState=msg.audioRead;
		this.ivReadState=ivReadState;
	}
	
	public void startPlay() {
		if (mAudioPath != null && new File(mAudioPath).exists()) {
			stopPlayer();
			if(mPlayer == null){
				mPlayer = new MediaPlayer();
			}
			// On IllegalArgumentException or IOException the player is released and set to null,
			// so onClick sees mPlayer null and leaves isPlaying false.
			try {
				mPlayer.setDataSource(mAudioPath);
				mPlayer.setOnCompletionListener(this);   
				mPlayer.setOnErrorListener(this);   
                mPlayer.prepare();
                mPlayer.start();
			}catch(IllegalArgumentException  e) { 
				mPlayer.release();
				mPlayer = null;
				return;
			}catch(IOException  e) { 
				mPlayer.release();
				mPlayer = null;
				return;   
			}
			animationDrawable .start();
			stopAnimation=animationDrawable;
		}
	}
	
	

	public void stopPlayer() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			isPlaying = false;
			if (animationDrawable != null) {
                animationDrawable.stop();
                animationDrawable.selectDrawable(0);
            }
		}
	}

	@Override
	public void onClick(View v) {
		animationDrawable = (AnimationDrawable) getDrawable();	
		FLog.i(LOG_TAG, "audio file path = %s",mAudioPath);
		if(readState==0){
			readState=1;
			if(msg!=null){
				msg.audioRead=1;
				if(ivReadState!=null){
					ivReadState.setVisibility(View.GONE);
				}
				DBAdapter.instance(context).updateMessageAudioRead(msg.id, readState);
			}
		}
		
		//当正在播放时终止播放
		if(isPlaying){
			if(stopAnimation!=null){
				stopAnimation.stop();
				stopAnimation.selectDrawable(0);
				}
			stopPlayer();
			isPlaying = false;
		}else{
			startPlay();
			// Nothing plays when the file is missing or the player failed, and mPlayer is then null.
			isPlaying = mPlayer != null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlayer();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopPlayer();
		// Returning false makes MediaPlayer also call onCompletion, which calls stopPlayer again;
		// that does nothing once mPlayer is null.
		return false;
	}

	public void stopDrawable(){
		// Stops the animation without resetting it to the first frame, unlike stopPlayer.
		animationDrawable.stop();
	}
	
}
