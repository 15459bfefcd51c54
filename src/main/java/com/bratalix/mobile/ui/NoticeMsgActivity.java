/*
 * Shows the outbox notices stored in the local database in a swipe list, syncs newer ones from the
 * server, and lets the user open a notice or swipe to delete it. When needRefresh is set, onResume
 * calls connection, which posts a notices2 request carrying the stored boundary line.
 * finishListener then stores any newer notices, advances the boundary and reloads the list from
 * the database. The adapter, the swipe callbacks and paging all share msgs, so each change to it
 * is followed by showFooterView and notifyDataSetChanged.
 */
package com.bratalix.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.protobuf.Message;
import com.bratalix.mobile.BaseReceiverActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.NoticeAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Notice;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class NoticeMsgActivity extends BaseReceiverActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		BrataLixAsyncClient.AsyncTcpListener, XListView.IXListViewListener {
	private NoticeAdapter adapter;
	private ArrayList<Notice> msgs = new ArrayList<Notice>();
	/**
	 * Set by each connection call and read by startListener, so only requests that ask for it show
	 * the loading dialog; pull-to-refresh passes false.
	 */
	private boolean showProgressDlg = true;
	private SwipeListView swipeListView;
	/**
	 * Static so it can be set from outside; onCreate sets it and onResume clears it after starting
	 * a request, so returning to the page does not resync unless it is set again.
	 */
	public static boolean needRefresh = true;
	public final static int CHAT_MSG_REQUEST_CODE = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FLog.i("NoticeMsgActivity", "onCreate");
		setContentView(R.layout.notice_msg_list);
		needRefresh = true;// 每次启动页面的时候都是开始状态
		init();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onResume() {
		FLog.i("NoticeMsgActivity", "onResume");
		super.onResume();
		if (needRefresh) {
			connection(true);
			needRefresh = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Load-more is offered only when the database holds more than 20 outbox notices; with exactly
	 * 20 it stays off.
	 */
	public void showFooterView() {
		if (DBAdapter.instance(mContext).getNoticeCount(mContext, Notice.OUTBOX) > 20)
			swipeListView.setPullLoadEnable(true);
		else
			swipeListView.setPullLoadEnable(false);
	}

	private void init() {
		swipeListView = (SwipeListView) findViewById(R.id.lvMsg);

		// 设置滑动删除效果
		swipeListView.setOffsetLeft(Utils.getScreenWidth(mContext)
				- getResources().getDimension(R.dimen.msg_delete_item_width));

		// The adapter is built on the same msgs list, so later changes to msgs only need
		// notifyDataSetChanged to show.
		adapter = new NoticeAdapter(this, msgs);
		swipeListView.setAdapter(adapter);
		// 设置上啦刷新监听
		swipeListView.setXListViewListener(this);

		// 设置滑动菜单监听
		swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
				Log.e("swipe",
						String.format("onOpened %d - toRight %b", position,
								toRight));
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				Log.e("swipe",
						String.format("onClosed %d - action %b", position,
								fromRight));
			}

			@Override
			public void onListChanged() {
				Log.e("swipe", "onListChanged");
			}

			@Override
			public void onMove(int position, float x) {
				Log.e("swipe", "onMove position=" + position + " x=" + x);
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				Log.e("swipe",
						String.format("onStartOpen %d - action %d", position,
								action));
				// Closes rows that are already open before another one starts opening.
				swipeListView.closeOpenedItems();
			}

			@Override
			public void onStartClose(int position, boolean right) {
				Log.e("swipe", String.format("onStartClose %d", position - 1));
			}

			@Override
			public void onClickFrontView(int position) {
				Log.e("swipe", String.format("onClickFrontView %d", position));
				// Swipe positions count the list header, so position 1 maps to msgs index 0; the
				// back-view and dismiss handlers subtract one the same way.
				swipeListView.closeOpenedItems();
				// 跳转到查看消息详情页面
				NoticeDetailActivity.invoke(mContext,
						adapter.getItem(position - 1));
			}

			@Override
			public void onClickBackView(int position) {
				Log.i("swipe",
						"onClickBackView...即将删除 noticeId = " + msgs.get(position - 1).noticeId
								+ ", position = " + position);
				Log.i("swipe", String.format("onClickBackView %d", position));
				// Passes the raw position on; the list reports it back through onDismiss, where
				// the actual delete happens.
				swipeListView.dismiss2(position);
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				// Positions come in reverse sorted order, so removing higher indexes first keeps
				// the lower ones valid; each notice is deleted from the database before it leaves
				// msgs.
				for (int position : reverseSortedPositions) {
					Log.i("swipe",
							"onDismiss... 正在删除 noticeId = "
									+ msgs.get(position - 1).noticeId
									+ ", position = " + (position - 1)
									+ ", msgs.size = " + msgs.size());
					DBAdapter.instance(mContext).deleteNotice(
							msgs.get(position - 1).noticeId);
					msgs.remove(position - 1);
					Log.e("swipe", "onDismiss " + (position - 1));
				}
				showFooterView();
				adapter.notifyDataSetChanged();
			}

		});
		// Fills the first page from the database (offset 0) so stored notices show before any
		// network reply arrives.
		if (msgs.size() == 0) {
			msgs.addAll(DBAdapter.instance(mContext).getNoticeList(mContext,
					Notice.OUTBOX, 0));
			showFooterView();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void update(String action) {
		// On the notices-update action the list is rebuilt from the first database page, which
		// drops any pages loaded by load-more.
		if (action.equals("action_notices_update")) {
			msgs.clear();
			msgs.addAll(DBAdapter.instance(mContext).getNoticeList(mContext,
					Notice.OUTBOX, 0));
			showFooterView();
			adapter.notifyDataSetChanged();
		}
	}

	// 点击项连接到查看消息详情
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Here position is used as given, unlike the swipe front-view handler, which subtracts
		// one.
		NoticeDetailActivity.invoke(mContext, adapter.getItem(position));
	}

	private void connection(boolean showProgressDlg) {
		this.showProgressDlg = showProgressDlg;
		SNSP.SNSPNotices.Builder b = SNSP.SNSPNotices.newBuilder();
		// The boundary line is stored per current memory id and sent with the request.
		long localBoundLine = PreManager.instance(mContext).getNoticeBoundLine(
				PreManager.instance(mContext).getCurrentMemoryId());
		b.setBoundaryLine(localBoundLine);

		BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
		client.postData("notices2", b.build());
	}

	@Override
	public void startListener() {
		if (showProgressDlg)
			showLoading();
	}

	@Override
	public void finishListener(Message response) {
		dismissLoading();

		SNSP.SNSPNotices snNotices = (SNSP.SNSPNotices) response;

		long localBoundLine = PreManager.instance(mContext).getNoticeBoundLine(
				PreManager.instance(mContext).getCurrentMemoryId());
		FLog.i("NoticeMsgActivity", "localBoundLine=" + localBoundLine
				+ " notice size = " + snNotices.getNoticesCount());
		FLog.i("NoticeMsgActivity",
				"snNotices.getBoundaryLine=" + snNotices.getBoundaryLine());
		// Only a boundary newer than the stored one triggers storing, e.g. local 100 and server
		// 120 saves 120 and inserts the notices; an equal or older boundary leaves local data
		// alone.
		if (localBoundLine < snNotices.getBoundaryLine()) {
			PreManager.instance(mContext).setNoticeBoundLine(
					PreManager.instance(mContext).getCurrentMemoryId(),
					snNotices.getBoundaryLine());
			ArrayList<Notice> newMsgs = new ArrayList<Notice>();
			for (SNSP.SNSPNotice s : snNotices.getNoticesList()) {
				newMsgs.add(Utils.convertToNotice(mContext, s));
			}

			DBAdapter.instance(mContext).insertNotices(newMsgs);
			FLog.i("NoticeMsgActivity", "insertNotices=" + newMsgs.size());
			// The list is reloaded from the database instead of merged, so it again shows just the
			// first page.
			msgs.clear();
			msgs.addAll(DBAdapter.instance(mContext).getNoticeList(mContext,
					Notice.OUTBOX, 0));
			showFooterView();
			adapter.notifyDataSetChanged();
		}
		swipeListView.stopRefresh();
	}

	@Override
	public void failedListener(Throwable error) {
		dismissLoading();
		Toast.makeText(this, R.string.net_slowly, Toast.LENGTH_SHORT).show();
		// The pull indicator is stopped on failure too, as it is after a reply.
		swipeListView.stopRefresh();
	}

	@Override
	public <T extends Message> Message getReponseClass() {
		// Makes the client parse replies as SNSPNotices, which is what lets finishListener cast
		// the response.
		return SNSP.SNSPNotices.getDefaultInstance();
	}

	@Override
	public void onRefresh() {
		// 下啦刷新
		connection(false);
	}

	@Override
	public void onLoadMore() {
		// 上啦刷新
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The current msgs size is the offset, so each call fetches the page after what is
				// shown; an empty result leaves the list as is, but the load-more indicator is
				// still stopped.
				List<Notice> list = DBAdapter.instance(mContext).getNoticeList(
						mContext, Notice.OUTBOX, msgs.size());
				if (list.size() > 0) {
					msgs.addAll(list);
					showFooterView();
					adapter.notifyDataSetChanged();
				}
				swipeListView.stopLoadMore();
			}
		}, 1000);

	}
}
