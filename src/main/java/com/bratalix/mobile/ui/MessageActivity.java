/*
 * Shows the user's conversation list and keeps it in step with the database. On creation, on each
 * resume, on an "action_message_notice" broadcast and on a successful return from a chat or card
 * screen, update() repaints the title bar from the stored skin choice and refills the shared msgs
 * list, which the MessageAdapter renders. When showCard is set, index 0 of that list is a card row
 * that opens CardActivity, and every other row opens ChatActivity. Swiping a row and tapping its
 * back view deletes that room's messages from the database and the list, then broadcasts a
 * new-message hint.
 */
package com.bratalix.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andruby.logutils.FLog;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bratalix.mobile.BaseReceiverActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.MessageAdapter;
import com.bratalix.mobile.data.LoginUser;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.data.Room;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;
import com.bratalix.youmemg.UmengData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseReceiverActivity implements AdapterView.OnItemClickListener {
    /**
     * Checked in onActivityResult together with CARD_MSG_REQUEST_CODE; either code with RESULT_OK
     * triggers the same update().
     */
    public static final int CHAT_MSG_REQUEST_CODE = 2000;
    public static final int CARD_MSG_REQUEST_CODE = 2001;
    /**
     * Static, so it is shared by every instance of this activity; it is decided once in init().
     * When true, update(), the click handlers and onDismiss all treat index 0 of msgs as the card
     * row.
     */
    public static boolean showCard;
    private SwipeListView swipeListView;
    private MessageAdapter adapter;
    /**
     * The adapter keeps this same list reference, so update() and onDismiss change it in place;
     * assigning a new list here would leave the adapter drawing the old one.
     */
    private List<Message> msgs = new ArrayList<Message>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_layout);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));
        init();
        // The room list is handed to ChatService only when it is non-empty.
        ArrayList<Room> roomList = DBAdapter.instance(this).getRoomNameNullList(this);
        if (roomList.size() > 0) {
            ChatService.updateRoomInfo(this, roomList);
        }
        // Paired with the talkEnd event sent from onDestroy.
        MobclickAgent.onEvent(this, "active", UmengData.talkStar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
        // Both request codes lead to the same rebuild; any other code, or a cancelled result,
        // leaves the list as it is.
        if (requestCode == CHAT_MSG_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            update();
        } else if (requestCode == CARD_MSG_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            update();
        }
    }

    @Override
    protected void onResume() {
        Log.i(MessageActivity.class.getSimpleName(), "onResume...");
        // Resets the stored chat room id to 0 every time this list comes to the front, before the
        // list is rebuilt and the new-message notification is cancelled.
        PreManager.instance(mContext).setChatRoomId(0L);
        update();
        ChatService.cancelNewMessageNotification(mContext);
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void init() {
        LoginUser user = DBAdapter.instance(this).getLoginUser(
                PreManager.instance(this).getCurrentMemoryId());
        if (user != null) {
            PreManager.instance(this).getType(
                    user.loginName);
        }
        // Card mode needs all three checks: a login user exists for the current memory id, that
        // user's isChild flag is set, and PreManager's isChild is also true; otherwise showCard is
        // false.
        if (DBAdapter.instance(this).getLoginUser(
                PreManager.instance(this).getCurrentMemoryId()) != null
                && DBAdapter.instance(this).getLoginUser(
                PreManager.instance(this).getCurrentMemoryId()).isChild
                && PreManager.instance(mContext).isChild()) {
            showCard = true;
        } else {
            showCard = false;
        }
        TextView tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
        tvTitle.setText(getString(R.string.tab_msg));
        ImageView left_button=(ImageView) findViewById(R.id.left_button);
        left_button.setImageResource(R.drawable.main_logo);
        findViewById(R.id.btnTitleRight).setVisibility(View.GONE);
        swipeListView = (SwipeListView) findViewById(R.id.lvMsg);
        // The left swipe offset is the screen width minus the delete item width, so with a 1080 px
        // screen and a 200 px delete item it is 880 px.
        swipeListView.setOffsetLeft(Utils.getScreenWidth(mContext)
                - getResources().getDimension(R.dimen.msg_delete_item_width));
        // update() calls adapter.notifyDataSetChanged(), so the adapter must exist before the
        // update() call below and before onResume runs.
        adapter = new MessageAdapter(this, msgs);
        swipeListView.setAdapter(adapter);
        update();
        swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                Log.e("swipe", String.format("onOpened %d - toRight %b", position, toRight));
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
                // Closes any rows that are already open when another row starts to open.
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
                // The room's messages are marked as read before the next screen opens, so the list
                // shows them as read when this screen resumes.
                DBAdapter.instance(mContext).updateNewMessageReaded(mContext, msgs.get(position).roomId);
                // In card mode, row 0 goes to CardActivity even when it is the placeholder, in
                // which case roomId -999 is passed on.
                if (showCard) {
                    if (position == 0) {
                        CardActivity.invoke(mContext, msgs.get(position).roomId, msgs.get(position).acceptMemoryId);
                    } else {
                        ChatActivity.invoke(mContext, msgs.get(position).roomId, msgs.get(position).acceptMemoryId);
                    }
                } else {
                    ChatActivity.invoke(mContext, msgs.get(position).roomId, msgs.get(position).acceptMemoryId);
                }
            }

            @Override
            public void onClickBackView(int position) {
                Log.i("swipe", "onClickBackView...即将删除 position = " + position);
                Log.e("swipe", String.format("onClickBackView %d", position));
                // Only starts the dismiss; the database delete and list removal happen in
                // onDismiss.
                swipeListView.dismiss2(position);
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
                // Removing an index shifts every later entry down by one, so this loop relies on
                // the positions coming from high to low, as the parameter name says.
                for (int position : reverseSortedPositions) {
                    if (showCard) {
                        // The card row at index 0 is skipped, so it stays in both the list and the
                        // database.
                        if (position != 0) {
                            Log.i("swipe", "onDismiss... 正在删除 roomId = " + msgs.get(position).roomId +
                                            ", msgs.size = " + msgs.size()
                            );
                            DBAdapter.instance(mContext).deleteMessages(msgs.get(position).roomId);
                            msgs.remove(position);
                        }
                    } else {
                        Log.i("swipe", "onDismiss... 正在删除 roomId = " + msgs.get(position).roomId +
                                        ", msgs.size = " + msgs.size()
                        );
                        DBAdapter.instance(mContext).deleteMessages(msgs.get(position).roomId);
                        msgs.remove(position);
                    }
                }
                Log.e("swipe", "onDismiss " + reverseSortedPositions[0]);
                // The adapter is refreshed once after all removals, and the hint broadcast tells
                // other components that the set of messages has changed.
                adapter.notifyDataSetChanged();
                sendBroadcast(new Intent("action_new_message_hint"));
            }
        });
    }

    /**
     * Repaints the title bar and then rebuilds msgs in place. For the skin, stored value 9 uses
     * drawable ic_title_skin10, 8 uses ic_title_skin9, and any other value indexes the colour
     * array: the default 0 gives skin_text1 and 3 gives skin_text4.
     */
    private void update() {
    	int[] imgId = { R.color.skin_text1, R.color.skin_text2,
				R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
				R.color.skin_text6, R.color.skin_text7, R.color.skin_text8,
				R.color.skin_text9, R.color.skin_text10 };
		SharedPreferences preferences = getSharedPreferences("change_skin",Activity.MODE_PRIVATE);
		int selecte2 = preferences.getInt("change_skin_skin", 0);
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		if (selecte2 == 9) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin10", "drawable", getPackageName()));
		} else if (selecte2 == 8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin9", "drawable", getPackageName()));
		} else {
			rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
		}
        msgs.clear();
        // In card mode, index 0 holds the first entry from getCardList, or a placeholder when that
        // list is empty; the rest of the code depends on index 0 being the card row.
        if (showCard) {
            List<Message> cardMsgs = DBAdapter.instance(mContext).getCardList(mContext, 3, 0);
            if (cardMsgs.size() == 0) {
                // placeholder entry so the card row is always shown first
                Message message = new Message();
                // Only roomId is set on the placeholder; this sentinel is what the click handlers
                // pass to CardActivity.
                message.roomId = -999L;
                msgs.add(message);
            } else {
                msgs.add(cardMsgs.get(0));
            }
        }
        // Chat rows are appended after any card row, which shifts them to start at index 1 in card
        // mode.
        msgs.addAll(DBAdapter.instance(this).getLastMessage(this));
        FLog.v(getClass().getSimpleName(), "msgs size = %d", msgs.size());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void update(String action) {
        // Only "action_message_notice" triggers a rebuild; every other action is ignored.
        if (action.equals("action_message_notice")) {
            FLog.v(getClass().getSimpleName(), "update action");
            update();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same routing as onClickFrontView, but does not mark the room read or close open
        // rows.
        if (showCard) {
            if (position == 0) {
                CardActivity.invoke(mContext, msgs.get(position).roomId, msgs.get(position).acceptMemoryId);
            } else {
                ChatActivity.invoke(mContext, msgs.get(position).roomId, msgs.get(position).acceptMemoryId);
            }
        } else {
            ChatActivity.invoke(mContext, msgs.get(position).roomId, msgs.get(position).acceptMemoryId);
        }
    }
}
