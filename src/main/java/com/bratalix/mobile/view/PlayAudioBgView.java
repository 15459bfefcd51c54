/*
 * Sizes a voice-message bubble so its width grows with the clip's duration, capped at the space
 * left beside the avatar and the time label. setAudioDuration stores the duration and minimum
 * width that onMeasure reads.
 */
package com.bratalix.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.andruby.logutils.FLog;
import com.bratalix.mobile.R;
import com.bratalix.mobile.util.Utils;

public class PlayAudioBgView extends LinearLayout {

	private static final int TOTAL_TIME = 60;
	private int mDuration ;
	private int mMinWidth;
	private Context mContext;
	
	public PlayAudioBgView(Context context, AttributeSet attrs, int resid) {
		super(context, attrs);
		mContext = context;
	}
	
	public PlayAudioBgView(Context context, AttributeSet attrs){
		this(context, attrs,R.layout.audio_view);
		FLog.e("PlayAudioBgView", "this(context, attrs,R.layout.audio_view)");
		mContext = context;
	}
	
	public PlayAudioBgView(Context context) {
		this(context, null);
		mContext = context;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthNeeded;
		int heightNeeded;
		// Screen width in pixels minus the avatar and time-label widths, which the resources hold
		// in dp and dip2px converts.
		int totalWidth = this.getResources().getDisplayMetrics().widthPixels
				- Utils.dip2px(mContext,this.getResources().getInteger(R.integer.head_view_width))
				- Utils.dip2px(mContext, this.getResources().getInteger(R.integer.audio_tiem_textview_width));
		if (mDuration < TOTAL_TIME) {
			// With totalWidth 600 each second gets 10 px, so 5 s gives 50 px, raised to mMinWidth
			// if smaller. Durations of 60 s or more take the full width.
			int everySecondLength = totalWidth / TOTAL_TIME;
			widthNeeded = mDuration * everySecondLength;
			if(widthNeeded < mMinWidth){
				widthNeeded = mMinWidth;
			}
		} else {
			widthNeeded = totalWidth;
		}
		// The height resource is used as pixels without dip conversion, and both measure specs are
		// ignored.
		heightNeeded = this.getResources().getInteger(R.integer.audio_play_view_height);
		setMeasuredDimension(widthNeeded, heightNeeded);
	}

	public void setAudioDuration(int duration,int minWidth){
		mDuration = duration;
		mMinWidth = minWidth;
		postInvalidate();
	}
}
