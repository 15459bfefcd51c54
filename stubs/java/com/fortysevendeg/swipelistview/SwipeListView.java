/*
 * Stand-in for the swipe list library com.fortysevendeg.swipelistview (the app used a modified copy
 * merged with me.maxwin.view.XListView, not served by any registry), written from the app's calls.
 * Each row holds a front view over a back view (XML attributes swipeFrontView / swipeBackView). A
 * horizontal swipe to the left on a row slides its front view open until only offsetLeft pixels of
 * the list's width are left covered; a tap on the front view calls onClickFrontView, a tap on the
 * uncovered back view onClickBackView; swipeMode="none" keeps the rows still. Callbacks get list
 * positions: with the header row, the first adapter item is position 1.
 */
package com.fortysevendeg.swipelistview;

import me.maxwin.view.XListView;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

import com.bratalix.mobile.R;

public class SwipeListView extends XListView {

	private static final int SWIPE_MODE_NONE = 0;
	private static final int SWIPE_ACTION_REVEAL = 0;
	private static final int ANIMATION_TIME = 200;

	private final int mFrontId, mBackId;
	private final boolean mSwipeEnabled;
	private final int mTouchSlop;
	private float mOffsetLeft;
	private BaseSwipeListViewListener mListener;

	// the touch going on
	private int mDownPosition;
	private View mFront;
	private float mDownX, mDownY, mStartX;
	private boolean mSwiping;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
		mFrontId = a.getResourceId(R.styleable.SwipeListView_swipeFrontView, 0);
		mBackId = a.getResourceId(R.styleable.SwipeListView_swipeBackView, 0);
		mOffsetLeft = a.getDimension(R.styleable.SwipeListView_swipeOffsetLeft, 0);
		mSwipeEnabled = a.getInt(R.styleable.SwipeListView_swipeMode, 1) != SWIPE_MODE_NONE;
		a.recycle();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOffsetLeft(float offsetLeft) {
		mOffsetLeft = offsetLeft;
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		mListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter != null) {
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					if (mListener != null) {
						mListener.onListChanged();
					}
				}
			});
		}
	}

	/** Slides back every shown row whose front view is open (moved left). */
	public void closeOpenedItems() {
		for (int i = 0; i < getChildCount(); i++) {
			View front = mFrontId == 0 ? null : getChildAt(i).findViewById(mFrontId);
			if (front != null && front.getTranslationX() < 0) {
				swipeTo(getFirstVisiblePosition() + i, front, false, true);
			}
		}
	}

	/** Removes the row at this list position: its front view closes, then onDismiss gets the position. */
	public void dismiss2(int position) {
		View front = rowView(position, mFrontId);
		if (front != null) {
			front.setTranslationX(0);
		}
		if (mListener != null) {
			mListener.onDismiss(new int[] { position });
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mSwiping = false;
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			boolean item = mDownPosition >= getHeaderViewsCount() && mDownPosition < getCount() - getFooterViewsCount();
			mFront = item ? rowView(mDownPosition, mFrontId) : null;
			if (mListener != null) {
				View row = item ? getChildAt(mDownPosition - getFirstVisiblePosition()) : null;
				mListener.onActionDown(row != null ? row : this, ev);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mFront == null || !mSwipeEnabled) {
				break;
			}
			float dx = ev.getX() - mDownX;
			if (!mSwiping && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				mSwiping = true;
				mStartX = mFront.getTranslationX();
				if (mListener != null) {
					if (mStartX < 0) {
						mListener.onStartClose(mDownPosition, dx > 0);
					} else {
						mListener.onStartOpen(mDownPosition, SWIPE_ACTION_REVEAL, dx > 0);
					}
				}
				// the list and the row's views let go of this touch
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				float x = Math.max(-openDistance(), Math.min(0, mStartX + dx));
				mFront.setTranslationX(x);
				if (mListener != null) {
					mListener.onMove(mDownPosition, x);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mSwiping) {
				mSwiping = false;
				swipeTo(mDownPosition, mFront, mFront.getTranslationX() < -openDistance() / 2, ev.getX() > mDownX);
				return true;
			}
			if (mFront != null && mListener != null && Math.abs(ev.getX() - mDownX) < mTouchSlop
					&& Math.abs(ev.getY() - mDownY) < mTouchSlop) {
				View back = rowView(mDownPosition, mBackId);
				if (mFront.getTranslationX() < 0 && back != null && hits(back, ev) && !hits(mFront, ev)) {
					mListener.onClickBackView(mDownPosition);
				} else {
					mListener.onClickFrontView(mDownPosition);
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private float openDistance() {
		return Math.max(0, getWidth() - mOffsetLeft);
	}

	private void swipeTo(int position, View front, boolean open, boolean right) {
		front.animate().translationX(open ? -openDistance() : 0).setDuration(ANIMATION_TIME);
		if (mListener != null) {
			if (open) {
				mListener.onOpened(position, right);
			} else {
				mListener.onClosed(position, right);
			}
		}
	}

	/** The view with this id in the row shown at this list position, or null. */
	private View rowView(int position, int id) {
		View row = getChildAt(position - getFirstVisiblePosition());
		return row == null || id == 0 ? null : row.findViewById(id);
	}

	/** Whether the touch lies on the view as it is drawn now (moved by its translation). */
	private boolean hits(View v, MotionEvent ev) {
		Rect rect = new Rect();
		v.getHitRect(rect);
		if (v.getParent() != this) {
			offsetDescendantRectToMyCoords((View) v.getParent(), rect);
		}
		return rect.contains((int) ev.getX(), (int) ev.getY());
	}
}
