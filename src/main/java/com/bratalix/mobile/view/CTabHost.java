/*
 * Runs one activity per tab inside a single view. addTab registers a spec and wires its
 * indicator's click to setCurrentTab. setCurrentTab starts or resumes that spec's activity through
 * the LocalActivityManager under the spec's tag, puts the activity's window view in the content
 * frame and hides the previous tab's view. Both methods share the spec list, the current index and
 * each spec's shown view. A spec needs setIndicator and setContent before it is passed to addTab.
 */
package com.bratalix.mobile.view;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalix.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab host with the tab bar at the bottom: the content frame on top shows the window of the
 * current tab's activity, started through the group's LocalActivityManager; the CTabWidget
 * below holds one R.layout.tab_indicator view per tab, with an unread badge.
 */
public class CTabHost extends LinearLayout {

	public interface OnTabChangeListener {
		void onTabChanged(String tag);
	}

	private final LocalActivityManager mActivityManager;
	private final FrameLayout mTabContent;
	private final CTabWidget mTabWidget;
	/**
	 * A tab's place in this list is its tab index everywhere, and equals its indicator's child
	 * index in mTabWidget.
	 */
	private final List<TabSpec> mTabSpecs = new ArrayList<TabSpec>();
	/**
	 * Stays -1 until the first tab is added; addTab checks for -1 to show tab 0.
	 */
	private int mCurrentTab = -1;
	private OnTabChangeListener mOnTabChangeListener;

	public CTabHost(Context context, LocalActivityManager activityManager) {
		super(context);
		mActivityManager = activityManager;
		setOrientation(VERTICAL);
		mTabContent = new FrameLayout(context);
		// Height 0 with weight 1 gives the content frame all the height the tab bar leaves.
		addView(mTabContent, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		mTabWidget = new CTabWidget(context);
		addView(mTabWidget, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}

	public void addTab(TabSpec spec) {
		// The click listener keeps this index; no method here removes a tab, so it stays valid.
		final int index = mTabSpecs.size();
		mTabSpecs.add(spec);
		spec.mIndicator.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(index);
			}
		});
		// Width 0 with weight 1 splits the bar evenly among the tabs.
		mTabWidget.addView(spec.mIndicator, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		// The first tab is shown as soon as it exists.
		if (mCurrentTab == -1) {
			setCurrentTab(0);
		}
	}

	public void setCurrentTab(int index) {
		// Out-of-range indexes and the tab already shown return early, so clicking the current tab
		// neither restarts it nor calls the listener again.
		if (index < 0 || index >= mTabSpecs.size() || index == mCurrentTab) {
			return;
		}
		// The tag is the manager's id for the activity, so two specs with one tag would share one
		// activity.
		TabSpec spec = mTabSpecs.get(index);
		// Starts the tab's activity, or resumes it (and pauses the one in front) when it runs.
		Window window = mActivityManager.startActivity(spec.mTag, spec.mIntent);
		View view = window != null ? window.getDecorView() : null;
		// When the manager hands back a different window for this tag, the old view is dropped
		// from the frame before the new one is stored.
		if (spec.mContentView != null && spec.mContentView != view) {
			mTabContent.removeView(spec.mContentView);
		}
		spec.mContentView = view;
		// The previous tab's view stays in the frame but GONE, so switching back only has to make
		// it visible again.
		if (mCurrentTab != -1) {
			TabSpec last = mTabSpecs.get(mCurrentTab);
			last.mIndicator.setSelected(false);
			if (last.mContentView != null) {
				last.mContentView.setVisibility(View.GONE);
			}
		}
		if (view != null) {
			// A view is added to the frame once; a view already in the frame is only made visible.
			if (view.getParent() == null) {
				mTabContent.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
			}
			view.setVisibility(View.VISIBLE);
		}
		// State is updated before the listener runs, so getCurrentTab called inside onTabChanged
		// returns the new index.
		mCurrentTab = index;
		spec.mIndicator.setSelected(true);
		if (mOnTabChangeListener != null) {
			mOnTabChangeListener.onTabChanged(spec.mTag);
		}
	}

	public int getCurrentTab() {
		return mCurrentTab;
	}

	public TabSpec getTabSpec(int index) {
		return mTabSpecs.get(index);
	}

	public CTabWidget getTabWidget() {
		return mTabWidget;
	}

	public void setOnTabChangedListener(OnTabChangeListener listener) {
		mOnTabChangeListener = listener;
	}

	public class TabSpec {
		private final String mTag;
		private View mIndicator;
		private TextView mHintNum;
		private Intent mIntent;
		private View mContentView;

		private TabSpec(String tag) {
			mTag = tag;
		}

		/**
		 * Inflates a new indicator on each call; addTab uses the one set last, and setHintNum
		 * depends on it because the badge view comes from it.
		 */
		public TabSpec setIndicator(CharSequence label, Drawable icon) {
			mIndicator = LayoutInflater.from(getContext()).inflate(R.layout.tab_indicator, mTabWidget, false);
			((TextView) mIndicator.findViewById(R.id.title)).setText(label);
			((ImageView) mIndicator.findViewById(R.id.icon)).setImageDrawable(icon);
			mHintNum = (TextView) mIndicator.findViewById(R.id.tvHintNum);
			return this;
		}

		public TabSpec setContent(Intent intent) {
			mIntent = intent;
			return this;
		}

		/**
		 * Shows the unread count on the tab; hidden when it is 0.
		 */
		public void setHintNum(int num) {
			// A negative count hides the badge just as 0 does.
			if (num > 0) {
				mHintNum.setText(String.valueOf(num));
				mHintNum.setVisibility(View.VISIBLE);
			} else {
				mHintNum.setVisibility(View.GONE);
			}
		}
	}
}
