/*
 * Lists the card messages that DBAdapter returns for the argument 3 in a swipeable,
 * pull-to-refresh list, oldest first, with the last row selected. update() repaints the title from
 * the skin preference, refills msgs with the first page and resets cardMsgCount. It runs on
 * create, on every resume, after a successful chat result, after clearing, and when a
 * message-notice broadcast finds more cards than cached. Pulling down loads the next page and
 * prepends it, then selects the row just above the earlier ones. The title's right button deletes
 * all such cards after confirmation, and back returns to MainActivity.
 */
package com.bratalix.mobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bratalix.mobile.BaseReceiverActivity;
import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.CardAdapter;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.util.Utils;
import com.bratalix.youmemg.UmengData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import me.maxwin.view.XListView;

public class CardActivity extends BaseReceiverActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener{
	private static final String LOG_TAG = "CardActivity";
	private int mMaxMsgId = -1;
	private SwipeListView swipeListView;
	private CardAdapter adapter;
	private LinearLayout mBtnBack;
	private int mPageNum = 1;
	
	/**
	 * Card count as of the last reload; update(String) compares against it so that it reloads only
	 * when the database holds more cards.
	 */
	private int cardMsgCount = 0;
	/**
	 * Backing list shared with CardAdapter; it is changed in place and then followed by
	 * notifyDataSetChanged, so the adapter keeps the same list object.
	 */
	private List<Message> msgs = new ArrayList<Message>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_layout);
		
		// Sets up the global image loader with its default configuration before init builds the
		// adapter.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));
		init();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Logs an analytics event on destruction, alongside the onResume/onPause session calls
		// below.
		MobclickAgent.onEvent(this, "active", UmengData.talkEnd);
	}
	

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FLog.v(getClass().getSimpleName(), "onActivityResult");
		// Only a RESULT_OK return for the chat request code reloads the list.
		if(requestCode == CHAT_MSG_REQUEST_CODE  && resultCode == RESULT_OK) {
			update();
		}
	}
	
	@Override
	protected void onResume() {
		
		// Reloads on each resume, so rows added while another screen was on top appear.
		update();
		
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	private void init() {
		
		int[] imgId={R.color.skin_text1,R.color.skin_text2,R.color.skin_text3,R.color.skin_text4,R.color.skin_text5,R.color.skin_text6,R.color.skin_text7,R.color.skin_text8,
				R.color.skin_text9,R.color.skin_text10};
        SharedPreferences skin = getSharedPreferences("change_skin", MODE_PRIVATE);
        int selecte2 = skin.getInt("change_skin_skin", 0);
        RelativeLayout rlTitle = (RelativeLayout)findViewById(R.id.rlTitle);
        if(selecte2==9){
        	rlTitle.setBackgroundResource(getResources().getIdentifier(
    				"ic_title_skin10", "drawable", getPackageName()));
        }else if(selecte2 == 8){
        	rlTitle.setBackgroundResource(getResources().getIdentifier(
    				"ic_title_skin9", "drawable", getPackageName()));
        }else {
         	rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
        }
		
		TextView tvTitle = (TextView)findViewById(R.id.tvTitleLeft);
		tvTitle.setText(getString(R.string.card_tab_msg));
		
		Button clearBtn = (Button)findViewById(R.id.btnTitleRight);
		clearBtn.setVisibility(View.VISIBLE);
		clearBtn.setText(getString(R.string.card_clear));
		clearBtn.setOnClickListener(this);
		
		// Above skin 0, both title buttons take the one-based selector drawable, so skin 4 uses
		// btn_title_right_selector5.
		int skinSelecte = getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
		mBtnBack = (LinearLayout) findViewById(R.id.btnTitleLeft);
		mBtnBack.setOnClickListener(this);
		if(skinSelecte>0){
        	mBtnBack.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector"+(skinSelecte+1), "drawable", getPackageName()));
        	clearBtn.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector"+(skinSelecte+1), "drawable", getPackageName()));
        }
		swipeListView = (SwipeListView) findViewById(R.id.card);		
		// Sets the swipe offset to the screen width minus the delete item width; for example, a
		// 1080 px screen and a 200 px delete width give an offset of 880.
		swipeListView.setOffsetLeft(Utils.getScreenWidth(mContext) - getResources().getDimension(R.dimen.msg_delete_item_width));

		adapter = new CardAdapter(this,msgs);
		swipeListView.setAdapter(adapter);
		// This activity receives onRefresh and onLoadMore from the list.
		swipeListView.setXListViewListener(this);
		
		update();
		
		swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {

			@Override
		    public void onOpened(int position, boolean toRight) {
		        Log.e("swipe", String.format("onOpened %d - toRight %b", position, toRight)); //toRight=是否向右滑动
		    }

		    @Override
		    public void onClosed(int position, boolean fromRight) {
		    	Log.e("swipe", String.format("onClosed %d - action %b", position, fromRight));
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
		        Log.e("swipe", String.format("onStartOpen %d - action %d", position, action));
		        // Closing opened rows whenever another starts to open keeps at most one row swiped
		        // open.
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
		    	Log.i("swipe", "onClickBackView...即将删除 position = "+ position);
		        Log.e("swipe", String.format("onClickBackView %d", position));
		    }

		    @Override
		    public void onDismiss(int[] reverseSortedPositions) {
		    }
		});
	}
	
	/**
	 * Request code for a chat result; onActivityResult reloads the list only when this code
	 * returns RESULT_OK.
	 */
	public static final int CHAT_MSG_REQUEST_CODE = 2000;	
	
	@Override
	protected void update(final String action) {
		// Other broadcast actions are ignored. Example: with 5 cached and 6 now in the database
		// the list reloads; an equal or smaller count does nothing.
		if (action.equals("action_message_notice")) {
			FLog.v(getClass().getSimpleName(), "update action");
			if (DBAdapter.instance(mContext).getCardCount(mContext, 3) > cardMsgCount) {
				update();
				cardMsgCount = DBAdapter.instance(mContext).getCardCount(mContext, 3);
			}
		}
	}
	
	
	private void update() {
		
		int[] imgId={R.color.skin_text1,R.color.skin_text2,R.color.skin_text3,R.color.skin_text4,R.color.skin_text5,R.color.skin_text6,R.color.skin_text7,R.color.skin_text8,
				R.color.skin_text9,R.color.skin_text10};
        SharedPreferences skin = getSharedPreferences("change_skin", MODE_PRIVATE);
        int selecte2 = skin.getInt("change_skin_skin", 0);
        RelativeLayout rlTitle = (RelativeLayout)findViewById(R.id.rlTitle);
        if(selecte2==9){
        	rlTitle.setBackgroundResource(getResources().getIdentifier(
    				"ic_title_skin10", "drawable", getPackageName()));
        }else if(selecte2 == 8){
        	rlTitle.setBackgroundResource(getResources().getIdentifier(
    				"ic_title_skin9", "drawable", getPackageName()));
        }else {
         	rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
        }
		
		// Cached before reloading so that later notices compare against the state now shown.
		cardMsgCount = DBAdapter.instance(mContext).getCardCount(mContext, 3);
		
		// reload the first page of card messages
		msgs.clear();
		// After clear() the size is 0, so this asks for offset 0; onRefresh makes the same call
		// with the current size to get the next page.
		msgs.addAll(0,DBAdapter.instance(this).getCardListOldestFirst(mContext, 3, msgs.size()));
		FLog.v(getClass().getSimpleName(), "msgs size = %d", msgs.size());
		adapter.notifyDataSetChanged();
		// Selects the last row so the list opens at the bottom.
		swipeListView.setSelection(msgs.size()-1);
	}
	
	/**
	 * Starts this screen with the room and memory ids as extras, clearing the existing task, and
	 * asks for a result under MessageActivity.CARD_MSG_REQUEST_CODE.
	 */
	public static void invoke(Activity activity, long roomId, int acceptMemoryId) {
		Intent intent = new Intent(activity, CardActivity.class);
		intent.putExtra("room_id", roomId);
		intent.putExtra("accept_memroy_id", acceptMemoryId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivityForResult(intent, MessageActivity.CARD_MSG_REQUEST_CODE);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.btnTitleRight: {
			// The confirm dialog appears only when the count is non-zero; otherwise a short toast
			// is shown instead.
			if (DBAdapter.instance(mContext).getCardCount(mContext, 3) != 0) {
				new AlertDialog.Builder(this)
						.setTitle(mContext.getString(R.string.card_clear_title))
						.setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(mContext.getString(R.string.card_clear_content))
						.setPositiveButton(mContext.getString(R.string.card_clear_ok),new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												// Deletion runs on the UI thread between the loading
												// calls; update() then reloads the list and resets
												// cardMsgCount to the new count.
												showLoading();
												DBAdapter.instance(mContext).deleteCardList(mContext, 3);//删除数据
												dismissLoading();
												update();
												dialog.dismiss();
											}
										})
						.setNeutralButton( mContext.getString(R.string.card_clear_cancel),new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,	int which) {
												dialog.dismiss();
											}
										}).create().show();
			} else {
				Toast.makeText(mContext, R.string.card_no_message, Toast.LENGTH_SHORT).show();
			}
			
			break;
		}
		case R.id.btnTitleLeft:
			// Back opens MainActivity with 0 and then finishes, rather than only closing this
			// screen.
			MainActivity.invoke(this, 0);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	
	@Override
	public void onRefresh() {

		Log.i(LOG_TAG, "加载更多onRefresh...");
		// The load runs one second after the pull, through a Handler created on the calling
		// thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// The offset is the number of rows already held, so with 20 loaded this asks for
				// the page after those 20, which is then prepended at index 0.
				final List<Message> list = DBAdapter.instance(mContext).getCardListOldestFirst(mContext, 3, msgs.size());
				if(list.size()>0) {
					msgs.addAll(0,list);
					adapter.notifyDataSetChanged();
					new Handler() {
			            @Override
			            public void handleMessage(android.os.Message msg) {
			            	// A 1 ms post lets the list take in the new rows before selecting. For
			            	// example, 20 shown plus 10 loaded selects list position 10: past the
			            	// header row, the last loaded row, just above the rows shown before.
			            	swipeListView.setSelectionFromTop(list.size(), 0);
			            }
			        }.sendEmptyMessageDelayed(0, 1);
				}
				
				// Both stop calls run even when nothing was loaded, so the refresh header always
				// resets.
				swipeListView.stopRefresh();
				swipeListView.stopLoadMore();
			}
		}, 1 * 1000);
	}

	@Override
	public void onLoadMore() {
	}
}
