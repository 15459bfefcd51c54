/*
 * Stand-in for the zoomable image view com.polites.android.GestureImageView (the app used a modified
 * copy, not served by any registry), written from the app's calls. The picture is fitted into the
 * view; two fingers zoom it (up to 4 times), one finger drags the zoomed picture. imageCanDragX()
 * tells a pager whether a sideways drag still moves the picture rather than the page.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mFitScale = 1f;
	private float mScale = 1f;
	private float mTransX, mTransY;
	private float mLastX, mLastY;
	private boolean mStuckX;

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				float f = scale / mScale;
				// the point between the fingers stays where it is
				mTransX = detector.getFocusX() - (detector.getFocusX() - mTransX) * f;
				mTransY = detector.getFocusY() - (detector.getFocusY() - mTransY) * f;
				mScale = scale;
				apply();
				return true;
			}
		});
		fit();
	}

	/** True while the zoomed picture is wider than the view and the last sideways drag still moved it. */
	public boolean imageCanDragX() {
		Drawable d = getDrawable();
		return d != null && d.getIntrinsicWidth() * mFitScale * mScale > getWidth() + 1 && !mStuckX;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStuckX = false;
			mLastX = ev.getX();
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// go on from the finger that stays
			int stays = ev.getActionIndex() == 0 ? 1 : 0;
			mLastX = ev.getX(stays);
			mLastY = ev.getY(stays);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && ev.getPointerCount() == 1) {
				float dx = ev.getX() - mLastX;
				float before = mTransX;
				mTransX += dx;
				mTransY += ev.getY() - mLastY;
				apply();
				mStuckX = dx != 0 && mTransX == before;
			}
			mLastX = ev.getX();
			mLastY = ev.getY();
			break;
		}
		return true;
	}

	/** Shows the whole picture, centred. */
	private void fit() {
		Drawable d = getDrawable();
		if (mScaleDetector == null || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
				|| getWidth() == 0 || getHeight() == 0) {
			return;
		}
		mFitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		mScale = 1f;
		mTransX = (getWidth() - d.getIntrinsicWidth() * mFitScale) / 2;
		mTransY = (getHeight() - d.getIntrinsicHeight() * mFitScale) / 2;
		apply();
	}

	/** Keeps the picture over the view (centred on an axis where it is smaller) and draws it. */
	private void apply() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		float scale = mFitScale * mScale;
		mTransX = clamp(mTransX, getWidth() - d.getIntrinsicWidth() * scale);
		mTransY = clamp(mTransY, getHeight() - d.getIntrinsicHeight() * scale);
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(mTransX, mTransY);
		setImageMatrix(mMatrix);
	}

	/** slack = view size less picture size: a picture smaller than the view is centred, a larger one covers it. */
	private static float clamp(float trans, float slack) {
		return slack >= 0 ? slack / 2 : Math.max(slack, Math.min(0, trans));
	}
}
