/*
 * A ViewPager that leaves horizontal drags to the current page's GestureImageView while that image
 * can still pan sideways, and otherwise intercepts as usual; onTouchEvent only adds logging.
 */
package com.bratalix.mobile.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.andruby.logutils.FLog;
import com.polites.android.GestureImageView;

public class MyViewPager extends ViewPager {
	public MyViewPager(Context context) {
		super(context,null);
	}
	
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean isOK = super.onTouchEvent(ev);
		FLog.e("MyViewPager", "onTouchEvent "+isOK);
		return isOK;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		FLog.e("MyViewPager", "onInterceptTouchEvent "+getCurrentItem());
		// Requires a MyImageAdapter whose getItem returns a GestureImageView for the current page;
		// anything else throws ClassCastException here.
		MyImageAdapter adapter = (MyImageAdapter) this.getAdapter();
		GestureImageView img = (GestureImageView) adapter.getItem(this, this.getCurrentItem());
		boolean ret = false;
		
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// When the image cannot drag sideways there is no break, so execution falls into
			// default and the pager decides.
			if (img.imageCanDragX()) {
				//图片自身可横向拖动时不拦截,交给图片处理
				FLog.e("MyViewPager", "imageCanDragX true");
				ret = false;
				break;
			}
		default:
			ret = super.onInterceptTouchEvent(ev);
			break;
		}
		return ret;
	}
	
	public abstract static class MyImageAdapter extends PagerAdapter {
		public abstract Object getItem(ViewPager vp, int position);
	}
}
