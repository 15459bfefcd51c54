/*
 * Stand-in for the swipe list library com.fortysevendeg.swipelistview (the app used a modified copy,
 * not served by any registry): the callbacks of SwipeListView, all empty, so that a listener
 * overrides only the ones it needs. Positions are list positions; a header row counts as 0.
 */
package com.fortysevendeg.swipelistview;

import android.view.MotionEvent;
import android.view.View;

public class BaseSwipeListViewListener {

	public void onOpened(int position, boolean toRight) {
	}

	public void onClosed(int position, boolean fromRight) {
	}

	public void onListChanged() {
	}

	public void onMove(int position, float x) {
	}

	public void onStartOpen(int position, int action, boolean right) {
	}

	public void onStartClose(int position, boolean right) {
	}

	public void onClickFrontView(int position) {
	}

	public void onClickBackView(int position) {
	}

	public void onDismiss(int[] reverseSortedPositions) {
	}

	public void onActionDown(View v, MotionEvent event) {
	}
}
