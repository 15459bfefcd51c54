/*
 * Shows received notices from the local database in a swipe-to-delete list, with a title bar that
 * can follow a saved skin choice when launched as a parent screen. The list is reloaded from the
 * database on resume, on the "update_new_notify_list" broadcast and on the "action_notices_update"
 * update. A pull-to-refresh asks the server for notices past a stored boundary line and saves any
 * new ones. Paging appends further rows from the database, and swiping a row away deletes it from
 * both the list and the database. The msgs list is shared with the adapter, so every change to it
 * is followed by notifyDataSetChanged.
 */
package com.bratalix.mobile.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bratalix.mobile.BaseReceiverActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.NoticeParentAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.data.Notice;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * Also acts as its own network listener: connection passes this activity to the client, which
 * reports back through startListener, finishListener and failedListener.
 */
public class NoticeParentMsgActivity extends BaseReceiverActivity implements
		AdapterView.OnItemClickListener,BrataLixAsyncClient.AsyncTcpListener,XListView.IXListViewListener {

	public static final int CHAT_MSG_REQUEST_CODE = 2000;

	private SwipeListView swipeListView;

	private NoticeParentAdapter adapter;
	/**
	 * Backing list handed to the adapter in init; it is mutated in place and never replaced, so
	 * the adapter keeps seeing the same instance.
	 */
	private ArrayList<Message> msgs = new ArrayList<Message>();
	/**
	 * Set on each request by connection and read in startListener; a pull-to-refresh passes false,
	 * so no loading dialog covers the list.
	 */
	private boolean showProgressDlg = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FLog.i("NoticeParentMsgActivity", "onCreate");
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));
		// The extra defaults to true, so a launch without it uses the parent layout and title bar.
		boolean isParent = getIntent().getBooleanExtra("IsParent", true);
		if(isParent){
			setContentView(R.layout.notice_msg_parent_layout);
			((TextView)findViewById(R.id.tvTitleLeft)).setText(getString(R.string.notice));
			((ImageView)findViewById(R.id.left_button)).setImageResource(R.drawable.main_logo);
			findViewById(R.id.btnTitleRight).setVisibility(View.GONE);
		}else{
			setContentView(R.layout.notice_msg_layout);
		}

		init();
		// Registered here and unregistered in onDestroy, so the receiver covers the whole life of
		// the activity.
		initReceiver();
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
        FLog.i("NoticeParentMsgActivity", "onResume");
		boolean isParent = getIntent().getBooleanExtra("IsParent", true);
		if(isParent){
			int imgId[] = { R.color.skin_text1, R.color.skin_text2, R.color.skin_text3,R.color.skin_text4, R.color.skin_text5, R.color.skin_text6,
			R.color.skin_text7, R.color.skin_text8, R.color.skin_text9,R.color.skin_text10, };
			SharedPreferences skinPreferences = getSharedPreferences("change_skin", Context.MODE_PRIVATE);
			// The stored index picks the title colour; for example 3 gives skin_text4, while 8 and
			// 9 use drawables looked up by name instead of colours.
			int selecte2 = skinPreferences.getInt("change_skin_skin", 0);
			RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
			
			if (selecte2 == 9) {
				rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin10", "drawable", getPackageName()));
			} else if (selecte2 == 8) {
				rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin9", "drawable", getPackageName())); 					
			} else {
				rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
			}
		}        
    	int size = msgs.size();
    	// On first display the list is filled from the start; later resumes clear it and reload
    	// through getReceiveNoticeListForRe with a limit of 20.
    	if(size == 0){
			msgs.addAll(DBAdapter.instance(mContext).getReceiveNoticeList(mContext, 0, msgs.size()));
			showFooterView();
			adapter.notifyDataSetChanged();
    		
    	}else{
    		msgs.clear();
    	    msgs.addAll(DBAdapter.instance(mContext).getReceiveNoticeListForRe(mContext, 0, 0, 20L));
    		adapter.notifyDataSetChanged();
    	}
		// 清除新通知Notification
		ChatService.cancelNewNotifyNotification(mContext);
		// 发个广播清除新通知提示
		Intent intent = new Intent();
		intent.setAction("update_new_notify_count");
		// After the system notification is cancelled, this broadcast lets other screens update
		// their new-notice count.
		sendBroadcast(intent);
    }

	@Override
	protected void onPause() {		
		// Closes any popup the adapter has open before the activity leaves the foreground.
		adapter.cancelPopuwindow();
		super.onPause();
	}
	
	public void showFooterView(){
		// Pull-to-load is offered only when the database holds more than 20 notices, matching the
		// 20-row limit used on reload.
		if(DBAdapter.instance(mContext).getReceiveNoticeList(mContext, 0).size() > 20L){
			swipeListView.setPullLoadEnable(true);
		}	
		else{
			swipeListView.setPullLoadEnable(false);
		}	
			
	}

	private void initReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("update_new_notify_list");
		registerReceiver(mBroadcastReceiver, filter);
	}
      
    @Override
    protected void onDestroy() {
    	unregisterReceiver(mBroadcastReceiver);
    	super.onDestroy();
    }
	
	private void init() {
		
        swipeListView = (SwipeListView) findViewById(R.id.lvMsg);
        // The offset is the screen width minus the delete button width, so an opened row slides
        // just far enough to show that button.
        swipeListView.setOffsetLeft(Utils.getScreenWidth(mContext) - getResources().getDimension(R.dimen.msg_delete_item_width));
        swipeListView.setXListViewListener(this);

		adapter = new NoticeParentAdapter(this, msgs, swipeListView);
		swipeListView.setAdapter(adapter);
		// Only load-more is enabled here; pull-to-refresh stays off unless something else turns it
		// on.
		swipeListView.setPullRefreshEnable(false);
		swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
				Log.e("swipe", String.format("onOpened %d - toRight %b",
						position, toRight));
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				Log.e("swipe", String.format("onClosed %d - action %b",
						position, fromRight));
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
				Log.e("swipe", String.format("onStartOpen %d - action %d",
						position, action));
				// Closes any row already open, so at most one row shows its delete button at a
				// time.
				swipeListView.closeOpenedItems();
			}

			@Override
			public void onStartClose(int position, boolean right) {
				Log.e("swipe", String.format("onStartClose %d", position));
			}

			@Override
			public void onClickFrontView(int position) {
				Log.e("swipe", String.format("onClickFrontView %d", position));

				swipeListView.closeOpenedItems();
			}

			@Override
			public void onClickBackView(int position) {
				Log.e("swipe", String.format("onClickBackView %d", position));
				swipeListView.dismiss2(position);
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				// list positions are offset by one for the header row
				for (int position : reverseSortedPositions) {
					// The database delete reads the id from msgs, so it has to run before the row
					// is removed from the list.
					DBAdapter.instance(mContext).deleteMessage(
							msgs.get(position - 1).id);
					msgs.remove(position - 1);
					Log.e("swipe", "onDismiss " + position);
				}
				// Rechecked after deletion because the total may drop to 20 or fewer, which turns
				// load-more off.
				showFooterView();
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onActionDown(View v, MotionEvent event) {
				adapter.cancelPopuwindow();
			}
		});
		if(msgs.size() == 0){
			msgs.addAll(DBAdapter.instance(mContext).getReceiveNoticeList(mContext, 0, msgs.size()));
			showFooterView();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void update(final String action) {
		// A full reload from the first row that drops whatever pages were loaded before.
		if(action.equals("action_notices_update")){
			msgs.clear();
			msgs.addAll(DBAdapter.instance(mContext).getReceiveNoticeList(mContext, 0, 0));
			showFooterView();
			adapter.notifyDataSetChanged();
		}
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}	
	
    private void connection(final boolean showProgressDlg) {
        this.showProgressDlg = showProgressDlg;
        SNSP.SNSPNotices.Builder builder = SNSP.SNSPNotices.newBuilder();
        // Sends the boundary stored for the current memory id, so the server can reply relative to
        // what this device already has.
        long localBoundLine = PreManager.instance(mContext).getNoticeBoundLine(PreManager.instance(mContext).getCurrentMemoryId());
        builder.setBoundaryLine(localBoundLine);

        BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
        client.postData("notices2", builder.build());
    }

	@Override
	public void startListener() {                                    
		if (showProgressDlg) {
	        showLoading();
		}
	}
	
	@Override
	public void finishListener(com.google.protobuf.Message response) {
		dismissLoading();
		SNSP.SNSPNotices snNotices = (SNSP.SNSPNotices)response;	
		Log.e("NoticeParentMsgActivity", "snNotices.getBoundaryLine()= " +snNotices.getBoundaryLine());
        long localBoundLine = PreManager.instance(mContext).getNoticeBoundLine(PreManager.instance(mContext).getCurrentMemoryId());
        FLog.i("NoticeMsgActivity", "notice size = " + snNotices.getNoticesCount());
        
		// New notices are saved only when the server's boundary is ahead of the local one. The new
		// boundary is stored first, then the notices are converted, inserted and the list is
		// reloaded.
		if (localBoundLine < snNotices.getBoundaryLine()) {
			PreManager.instance(mContext).setNoticeBoundLine(PreManager.instance(mContext).getCurrentMemoryId(), snNotices.getBoundaryLine());
			ArrayList<Notice> newMsgs = new ArrayList<Notice>(); 
			
			for (SNSP.SNSPNotice s : snNotices.getNoticesList()){
				newMsgs.add(Utils.convertToNotice(mContext, s));			
			}
			DBAdapter.instance(mContext).insertNotices(newMsgs);				
			
			int size = msgs.size();
			if(size == 0){
				msgs.addAll(DBAdapter.instance(mContext).getReceiveNoticeList(mContext, 0, size));
				showFooterView();
				adapter.notifyDataSetChanged();
			}else{
				msgs.clear();
				msgs.addAll(DBAdapter.instance(mContext).getReceiveNoticeListForRe(mContext, 0, 0, 20L));
				adapter.notifyDataSetChanged();
			}
			
			showFooterView();
			adapter.notifyDataSetChanged();
			
		}
		// Runs whether or not anything changed, so the refresh header always closes.
		swipeListView.stopRefresh();
		
		
	}
	
	@Override
	public void failedListener(Throwable error) {
		dismissLoading();
		swipeListView.stopRefresh();
		// On failure the loading dialog and the refresh header are both cleared before the toast,
		// so the list does not stay stuck in a loading state.
		Toast.makeText(this, R.string.net_slowly, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
        // finishListener casts the response to SNSPNotices, so this must return that same type.
        return SNSP.SNSPNotices.getDefaultInstance();
	}
	
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Uses the same reload rule as onResume: fill when empty, otherwise clear and reload
			// up to 20 rows.
			if (intent.getAction().equals("update_new_notify_list")) {
				
				int size = msgs.size();
		    	if(size == 0){
					msgs.addAll(DBAdapter.instance(mContext).getReceiveNoticeList(mContext, 0, size));
					showFooterView();
					adapter.notifyDataSetChanged();
		    		
		    	}else{
		    		msgs.clear();
		    	    msgs.addAll(DBAdapter.instance(mContext).getReceiveNoticeListForRe(mContext, 0, 0, 20L));
		    	    showFooterView();
		    		adapter.notifyDataSetChanged();
		    	}
			}
		}
	};

	@Override
	public void onRefresh() {
		connection(false);
		
	}

	@Override
	public void onLoadMore() {
		// The Handler is bound to the looper of the calling thread, and the one-second delay holds
		// the load-more footer visible before rows are added.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// Passes the current count as the last argument and appends whatever comes back to
				// the end of the list.
				List<Message> list = DBAdapter.instance(mContext).getReceiveNoticeList(
						mContext, 0, msgs.size());
				if (list.size() > 0) {
					msgs.addAll(list);					
					showFooterView();
					adapter.notifyDataSetChanged();
				}
				// Called even when no rows come back, so the footer always leaves its loading
				// state.
				swipeListView.stopLoadMore();
			}
		}, 1000L);			
	}
}
