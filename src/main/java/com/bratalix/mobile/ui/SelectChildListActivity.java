/*
 * Shows a grid of the children in the user's class, lets the user tick some or all of them, and
 * passes the chosen memory ids and names to MuilteNoticeActivity. onCreate reads a stored class
 * id. If that id is -1, it first requests "contacts" to learn the class, saves the class id, and
 * then requests "clazz-members". currentTaskUri records which request is in flight, and
 * finishListener and getReponseClass both branch on it, so it is set before each postData. The
 * selection lives in mSelectMap, keyed by grid position, and is shared by the click listener, the
 * adapter and the confirm button.
 */
package com.bratalix.mobile.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPClazz;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPContacts;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPMemories;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPMemory;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.GridItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectChildListActivity extends BaseActivity implements View.OnClickListener,
        BrataLixAsyncClient.AsyncTcpListener {

    /**
     * -1 means no class is known yet; any other value is used as the id in the clazz-members
     * request.
     */
    private int clazzId;
    // set once a -1 has sent the contacts request again
    private boolean clazzAskedAgain;
    /**
     * Holds only the members whose isChild is true, so a grid position indexes directly into this
     * list.
     */
    private ArrayList<SNSP.SNSPMemory> memories = new ArrayList<>();
    private Button btnAll, btnTrue;
    private Button btnTitleRight;
    private LinearLayout btnTitleLeft;
    private TextView tvTitle;
    private GridView gvContact;
    private GridAdapter adapter;
    private String currentTaskUri;
    private ArrayList<Integer> selectIds = new ArrayList<>();
    private ArrayList<String> selectNames = new ArrayList<>();
    /**
     * Maps a grid position to its checked state; a position with no entry counts as unchecked
     * everywhere it is read.
     */
    private Map<Integer, Boolean> mSelectMap = new HashMap<>();
    /**
     * 1 means btnAll currently offers select-all and 2 means it offers deselect-all; the item
     * click handler recomputes it from the checked count.
     */
    private int all = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selcet_childlist_layout);
        init();
        // A stored id other than -1 skips the contacts lookup and goes straight to the member
        // request.
        clazzId = PreManager.instance(mContext).getMyclazz();
        if (clazzId != -1) {
            connection(clazzId);
        } else {
            getClazz();
        }

    }

    private void getClazz() {
        // Set before posting because the reply is parsed according to this value.
        currentTaskUri = "contacts";
        BrataLixAsyncClient http = new BrataLixAsyncClient(this, this);
        http.postData(currentTaskUri, null);
    }

    private void init() {
        int[] imgId = {R.color.skin_text1, R.color.skin_text2, R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
                R.color.skin_text6, R.color.skin_text7, R.color.skin_text8, R.color.skin_text9, R.color.skin_text10};
        SharedPreferences preferences = getSharedPreferences("change_skin",
                Context.MODE_PRIVATE);
        int selecte2 = preferences.getInt("change_skin_skin", 0);

        RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
        // Skin indices 0 to 7 colour the title bar from imgId; 8 and 9 load a drawable instead,
        // e.g. 9 gives "ic_title_skin10".
        if (selecte2 == imgId.length - 1) {
            rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin" + (selecte2 + 1), "drawable", getPackageName()));
        } else if (selecte2 == imgId.length - 2) {
            rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin" + (selecte2 + 1), "drawable", getPackageName()));
        } else {
            rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
        }
        tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
        tvTitle.setText(getString(R.string.select_child));
        btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
        btnTitleLeft.setOnClickListener(this);

        btnTitleRight = (Button) findViewById(R.id.btnTitleRight);
        btnTitleRight.setVisibility(View.GONE);

        btnAll = (Button) findViewById(R.id.btnAll);
        btnAll.setOnClickListener(this);

        btnTrue = (Button) findViewById(R.id.btnTrue);
        btnTrue.setOnClickListener(this);

        LinearLayout tabsLayout = (LinearLayout) findViewById(R.id.tabs);
        int skinSelecte = getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
        //根据皮肤的情况更改图片
        if (skinSelecte > 0) {
            btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector" + (skinSelecte + 1), "drawable", getPackageName()));
            tabsLayout.setBackgroundResource(getResources().getIdentifier("tab_bg" + (skinSelecte + 1), "drawable", getPackageName()));
        } else {
            tabsLayout.setBackgroundResource(getResources().getIdentifier("tab_bg", "drawable", getPackageName()));
        }
        gvContact = (GridView) findViewById(R.id.gvContact);
        gvContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ((GridItem) view).toggle();
                // The toggled state is stored by position so that getView can restore it when
                // views are recycled.
                mSelectMap.put(position, ((GridItem) view).isChecked());

                int count = getcount();
                // Fewer checked than shown means at least one is unchecked, so the button offers
                // select-all; with every item checked it offers deselect-all.
                if (count < adapter.getCount()) {
                    all = 1;
                } else {
                    all = 2;
                }
                setBtnAllChanged();
                // Confirm stays disabled until at least one child is ticked.
                if (count == 0) {
                    btnTrue.setEnabled(false);
                } else {
                    btnTrue.setEnabled(true);
                }
            }
        });
        // The adapter starts over the empty memories list; the grid fills only after the member
        // reply arrives.
        adapter = new GridAdapter(mContext);
        gvContact.setAdapter(adapter);

        // No entries are selected yet, so the label starts with a count of 0.
        btnTrue.setText(formatString(getcount()));
    }

    private void connection(int clazzId) {

        // The reply to this request is an SNSPMemories message listing the class members.
        currentTaskUri = "clazz-members";

        SNSPClazz.Builder clazz = SNSPClazz.newBuilder();
        clazz.setId(clazzId);

        BrataLixAsyncClient http = new BrataLixAsyncClient(this, this);
        http.postData(currentTaskUri, clazz.build());
    }

    private void setBtnAllChanged() {
        if (all == 1) {
            btnAll.setText(getString(R.string.btn_all));
        } else {
            btnAll.setText(getString(R.string.btn_all_no));
        }
        // The result of this first call is unused; the label below calls getcount again.
        getcount();
        btnTrue.setText(formatString(getcount()));
    }


    //gridview的获取选中的个数
    private int getcount() {
        int count = 0;
        // gvContact.getCount comes from the adapter, so this walks every child position in
        // memories.
        for (int i = 0; i < gvContact.getCount(); i++) {
            if (mSelectMap.get(i) == null) {
            } else {
                if (mSelectMap.get(i)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnTitleLeft:
                MainActivity.invoke(this, 2);
                finish();
                break;
            case R.id.btnAll:
                switch (all) {
                    case 1:
                        // Marks every current position checked; confirm is enabled only if the
                        // grid has at least one child.
                        all = 2;
                        for (int i = 0; i < gvContact.getCount(); i++) {
                            mSelectMap.put(i, true);
                        }

                        adapter.notifyDataSetChanged();
                        btnTrue.setEnabled(getcount() > 0);
                        break;
                    case 2:
                        // Clearing the map unchecks everything, because absent positions render
                        // and count as unchecked.
                        all = 1;
                        for (int i = 0; i < gvContact.getCount(); i++) {
                            mSelectMap.clear();
                        }

                        adapter.notifyDataSetChanged();
                        break;

                    default:
                        break;
                }
                // Refreshes both button labels after either branch has changed the selection.
                setBtnAllChanged();
                break;
            case R.id.btnTrue:
                // Without a known class the press does nothing.
                if (clazzId != -1) {
                    // Ids and names are appended in the same pass, so index i of each list refers
                    // to the same child.
                    for (int i = 0; i < gvContact.getCount(); i++) {
                        if (mSelectMap.get(i) == null) {
                        } else {
                            if (mSelectMap.get(i)) {
                                SNSPMemory m = memories.get(i);
                                selectIds.add(m.getMemoryId());
                                selectNames.add(m.getName());
                            }
                        }
                    }
                    if (selectIds == null || selectIds.size() == 0) {
                        Toast.makeText(mContext, mContext
                                .getString(R.string.no_child), Toast.LENGTH_SHORT).show();
                    } else {
                        // The selected ids, names and count are handed on, then this screen
                        // closes.
                        MuilteNoticeActivity.invoke(this, null, selectIds, selectNames, selectNames.size());
                        finish();
                    }
                }


                break;
        }

    }

    @Override
    public void startListener() {
        showLoading();
    }

    @Override
    public void finishListener(com.google.protobuf.Message response) {
        dismissLoading();
        // The reply type depends on which request was last sent, as recorded in currentTaskUri.
        if (currentTaskUri.equals("clazz-members")) {
            SNSPMemories ms = (SNSPMemories) response;

            ArrayList<Memory> m = new ArrayList<>();
            for (SNSPMemory s : ms.getMemoriesList()) {
                m.add(Utils.convertToMemory(s));
            }
            // Every member is written to the local database, children or not; only the grid is
            // limited to children.
            DBAdapter.instance(mContext).insertMemory(m);

            // The grid list is rebuilt from scratch. For example, 30 members with 25 children give
            // 25 grid cells and a person count of 25.
            memories.clear();
            for (int i = 0; i < ms.getMemoriesList().size(); i++) {


                if (ms.getMemoriesList().get(i).getIsChild() == true) {

                    memories.add(ms.getMemoriesList().get(i));
                }

            }
            btnTitleRight.setText(String.format(getString(R.string.btn_person), memories.size()));

            initdata();
            return;
        }

        // Any other request is the contacts lookup, whose reply carries the user's class.
        SNSPContacts contacts = (SNSPContacts) response;
        SNSPClazz myClazz = contacts.getMyClazzes();
        clazzId = myClazz.getId();
        // Only a real class id is saved. A -1 sends the contacts request again, once; a second -1
        // leaves the grid empty.
        if (clazzId != -1) {
            PreManager.instance(mContext).setMyclazz(clazzId);
            connection(clazzId);

        } else if (!clazzAskedAgain) {
            clazzAskedAgain = true;
            getClazz();
        }

    }

    /**
     * init always creates the adapter first, so this normally only notifies it that memories has
     * changed.
     */
    private void initdata() {
        if (adapter == null) {
            adapter = new GridAdapter(mContext);
            gvContact.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void failedListener(Throwable error) {
        dismissLoading();
        Toast.makeText(this, R.string.contactlist_fail_msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
        // Chooses the message type that matches the current request, following the same split that
        // finishListener casts on.
        return currentTaskUri.equals("clazz-members")
                ? SNSPMemories.getDefaultInstance()
                : SNSPContacts.getDefaultInstance();
    }

    /**
     * 确定按钮上带选中个数的文字
     */
    private String formatString(int count) {
        return String.format(getString(R.string.btn_true),
                count);
    }

    /**
     * Reads the outer memories list and mSelectMap directly, so changes to either show after
     * notifyDataSetChanged.
     */
    private class GridAdapter extends BaseAdapter {

        private Context mContext;

        public GridAdapter(Context ctx) {

            mContext = ctx;

        }

        @Override
        public int getCount() {
            return memories == null ? 0 : memories.size();
        }

        @Override
        public Integer getItem(int position) {
            // Items and ids are simply the position; the data is looked up from memories in
            // getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GridItem item = null;
            // A recycled view may still show another position's state, so the checked flag is set
            // from the map on every bind.
            if (convertView == null) {
                item = new GridItem(mContext);
                item.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,
                        GridView.LayoutParams.MATCH_PARENT));

            } else {
                item = (GridItem) convertView;
            }
            item.setChecked(mSelectMap.get(position) == null ? false : mSelectMap.get(position));
            SNSPMemory m = memories.get(position);
            // Passes the avatar key together with the numeric sex value from the protobuf enum.
            item.setImage(m.getAvatarFileKey(), m.getSex().getNumber());
            item.settext(m.getName());
            return item;
        }
    }
}
