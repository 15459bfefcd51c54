/*
 * Stand-in for the pull-to-refresh list me.maxwin.view.XListView (not served by any registry; the app
 * used a modified copy with its own resources), written from the app's calls. A ListView with a
 * header row at list position 0: pulled down past its height and let go, it calls onRefresh() until
 * stopRefresh(). A footer row: tapped, or pulled up at the end of the list, it calls onLoadMore()
 * until stopLoadMore(). The XML attributes enableRefresh (default true) and enableLoad (default
 * false) give the starting pull states; a list with enableRefresh="false" in XML has no header row.
 */
package me.maxwin.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalix.mobile.R;

public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float PULL_RATIO = 1.8f;
	private static final int PULL_LOAD_DELTA = 50;

	private IXListViewListener mListener;
	private float mLastY = -1;

	private View mHeaderView, mHeaderArrow, mHeaderProgress;
	private TextView mHeaderHint;
	private int mHeaderHeight;
	private int mVisibleHeight;
	private boolean mPullRefresh, mRefreshing;

	private View mFooterContent, mFooterProgress;
	private TextView mFooterHint;
	private float mFooterPull;
	private boolean mPullLoad, mLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XListView);
		mPullRefresh = a.getBoolean(R.styleable.XListView_enableRefresh, true);
		mPullLoad = a.getBoolean(R.styleable.XListView_enableLoad, false);
		a.recycle();

		LayoutInflater inflater = LayoutInflater.from(context);
		if (mPullRefresh) {
			mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
			mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
			mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
			mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
			mHeaderHeight = mHeaderView.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
			setHeaderHeight(0);
			addHeaderView(mHeaderView, null, false);
		}

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		setPullLoadEnable(mPullLoad);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefresh = enable && mHeaderView != null;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
		mLoading = false;
		mFooterContent.setVisibility(enable ? VISIBLE : GONE);
		mFooterProgress.setVisibility(INVISIBLE);
		mFooterHint.setVisibility(VISIBLE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mLoading) {
			setPullLoadEnable(mPullLoad);
		}
	}

	/** Shows the bottom h pixels of the header content and the hint that fits them. */
	private void setHeaderHeight(int h) {
		if (mHeaderView == null) {
			return;
		}
		mVisibleHeight = Math.max(0, h);
		mHeaderView.setPadding(0, mVisibleHeight - mHeaderHeight, 0, 0);
		mHeaderArrow.setVisibility(mRefreshing ? INVISIBLE : VISIBLE);
		mHeaderProgress.setVisibility(mRefreshing ? VISIBLE : INVISIBLE);
		mHeaderArrow.setRotation(mVisibleHeight > mHeaderHeight ? 180 : 0);
		mHeaderHint.setText(mRefreshing ? R.string.xlistview_header_hint_loading
				: mVisibleHeight > mHeaderHeight ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	private void startRefresh() {
		mRefreshing = true;
		setHeaderHeight(mHeaderHeight);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!mPullLoad || mLoading) {
			return;
		}
		mLoading = true;
		mFooterProgress.setVisibility(VISIBLE);
		mFooterHint.setVisibility(INVISIBLE);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = mLastY == -1 ? 0 : ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mPullRefresh && !mRefreshing && getFirstVisiblePosition() == 0 && (mVisibleHeight > 0 || dy > 0)) {
				setHeaderHeight(mVisibleHeight + (int) (dy / PULL_RATIO));
				setSelection(0);
			} else if (mPullLoad && !mLoading && getLastVisiblePosition() == getCount() - 1 && (mFooterPull > 0 || dy < 0)) {
				mFooterPull = Math.max(0, mFooterPull - dy);
				mFooterHint.setText(mFooterPull > PULL_LOAD_DELTA ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (mPullRefresh && !mRefreshing && mVisibleHeight > mHeaderHeight) {
				startRefresh();
			} else if (!mRefreshing) {
				setHeaderHeight(0);
			}
			if (mFooterPull > PULL_LOAD_DELTA) {
				startLoadMore();
			} else if (mPullLoad && !mLoading) {
				mFooterHint.setText(R.string.xlistview_footer_hint_normal);
			}
			mFooterPull = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
