/*
 * Shows a group's members as grids of tappable avatars, and tapping one opens UserInfoActivity for
 * that member. With a class id, members come from a "clazz-members" request, or from the local
 * object cache when this class was already fetched in this process, and are split by isChild into
 * a child grid and a teacher grid. With a Classes extra, its member list is shown directly: as one
 * flat grid, or, for follower/following titles, split by a friend-id list. currentTaskUri is
 * shared by getReponseClass and finishListener to tell which request a response belongs to.
 * Fetched lists go to the database and to an object cache keyed by user id and class id, which
 * failedListener and loadLocalData read back.
 */
package com.bratalix.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.TeacherContactListAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Classes;
import com.bratalix.mobile.data.Contact;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.SNSPVoid;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 成员列表
 */
public class ContactListActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,BrataLixAsyncClient.AsyncTcpListener {
    private LinearLayout btnTitleLeft;
    private Button btnTitleRight;
    private Button btnInChatRoom;
    private TextView tvTitle,tvFirst,tvSecond,tvTeacher,tvChild;
    private GridView gvContact,gvTeacher,gvChild;
    private boolean showTab;
    private String title;
    private int clazzId;
    private boolean isGroupMembers;

    /**
     * Source list that teachers and childs are rebuilt from, and the list a tap on gvContact
     * indexes into.
     */
    private List<SNSP.SNSPMemory> memories = new ArrayList<SNSP.SNSPMemory>();
    /**
     * teachers and childs are bound to their adapters as the same list objects, so they are
     * cleared and refilled in place rather than replaced.
     */
    private List<SNSP.SNSPMemory> teachers = new ArrayList<SNSP.SNSPMemory>();
    private List<SNSP.SNSPMemory> childs = new ArrayList<SNSP.SNSPMemory>();

    private TeacherContactListAdapter adapter , adapterTeacher , adapterChild;
    /**
     * Must name the request in flight: it is set before each postData call, and only
     * "clazz-members" responses are processed.
     */
    private String currentTaskUri = "clazz-members";
    private ArrayList<Contact> contacts;
    private ScrollView svContact;

    /**
     * Static, so it outlives this activity instance: a true entry for a class id makes init read
     * the cache instead of the network.
     */
    public  static HashMap<Integer, Boolean> mapClazzConnected = new HashMap<Integer, Boolean>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_list_layout);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));
        init();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The attention flag is set by onclickBtn1 and is not cleared here, so every resume
        // refetches while it stays true; screens opened without a class id never refetch.
        if(PreManager.instance(mContext).getAttentionChanged()&&clazzId!=-1){
            connection(clazzId);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void init() {
        // Saved skin choices 0 to 7 index this colour table (for example, choice 3 gives
        // skin_text4). Choices 8 and 9 use title drawables instead.
        int[] imgId = {R.color.skin_text1, R.color.skin_text2, R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
                R.color.skin_text6, R.color.skin_text7, R.color.skin_text8, R.color.skin_text9, R.color.skin_text10};
        SharedPreferences spShared = getSharedPreferences("change_skin", Activity.MODE_PRIVATE);
        int select = spShared.getInt("change_skin_skin", 0);
        RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
        if (select == 9){
            rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin10", "drawable", getPackageName()));
        }else if (select == 8){
            rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin9", "drawable", getPackageName()));
        }else {
            rlTitle.setBackgroundColor(getResources().getColor(imgId[select]));
        }

        tvTitle = (TextView) findViewById(R.id.tvTitleLeft);

        // These look up the same ids as tvTeacher and tvChild below, so friend mode relabels the
        // same headers through them.
        tvFirst = (TextView) findViewById(R.id.tvTeacher);
        tvSecond = (TextView) findViewById(R.id.tvChild);

        btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
        btnTitleLeft.setOnClickListener(this);
        btnTitleRight = (Button)findViewById(R.id.btnTitleRight);
        btnTitleRight.setBackgroundColor(Color.parseColor("#00000000"));
        btnInChatRoom = (Button)findViewById(R.id.btnInChatRoom);

        LinearLayout tabsLayout = (LinearLayout) findViewById(R.id.tabs);
        SharedPreferences spTab = getSharedPreferences("change_skin", Activity.MODE_PRIVATE);
        int skinSelecte = spTab.getInt("change_skin_skin", 0);
        // A skin n above 0 picks drawables suffixed n+1 (for example, skin 2 gives
        // btn_title_right_selector3 and tab_bg3). Skin 0 uses plain tab_bg and leaves the back
        // button's background unchanged.
        if (skinSelecte > 0){
            btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector" + (skinSelecte + 1), "drawable", getPackageName()));
            tabsLayout.setBackgroundResource(getResources().getIdentifier("tab_bg" + (skinSelecte + 1), "drawable", getPackageName()));
        }else {
            tabsLayout.setBackgroundResource(getResources().getIdentifier("tab_bg", "drawable", getPackageName()));
        }
        btnInChatRoom.setOnClickListener(this);

        tvTeacher = (TextView) findViewById(R.id.tvTeacher);
        tvChild = (TextView) findViewById(R.id.tvChild);

        svContact = (ScrollView)findViewById(R.id.svContact);
        gvTeacher = (GridView) findViewById(R.id.gvTeacher);
        gvChild = (GridView) findViewById(R.id.gvChild);

        gvTeacher.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes teachers directly, because the adapter for this grid wraps the
                // same list.
                startActivity(teachers.get(position));
            }
        });

        gvChild.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(childs.get(position));
            }
        });

        gvContact = (GridView) findViewById(R.id.gvContact);
        gvContact.setOnItemClickListener(this);

        title = getIntent().getStringExtra("title");
        tvTitle.setText(title);

        // -1 marks a launch through a Classes-based invoke overload, which puts no class id.
        clazzId = getIntent().getIntExtra("clazz_id", -1);

        showTab = getIntent().getBooleanExtra("show_tab",false);
        isGroupMembers = getIntent().getBooleanExtra("isGroupMembers",false);
        if(showTab){
            findViewById(R.id.tabs).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.tabs).setVisibility(View.GONE);
        }

        if(clazzId!=-1){
            // In class mode the flat grid is hidden, and the cache is reused only when the map
            // holds true for this id.
            gvContact.setVisibility(View.GONE);
            if(mapClazzConnected.containsKey(clazzId)&&mapClazzConnected.get(clazzId)){
                loadLocalData();
            }else{
                connection(clazzId);
            }

        }else{
            // In Classes mode the count button shows c.count rather than the list size. Friend
            // mode splits by the friendIds extra; when that extra is absent, isFriends is false
            // for every member.
            Classes c = (Classes)getIntent().getSerializableExtra("clazzes");
            if(c!=null){
                memories.addAll(c.memoryList);
                btnTitleRight.setText(String.format(getString(R.string.btn_person),c.count));
                if (getString(R.string.my_folower).equals(title) || getString(R.string.my_folow).equals(title)) {
                    gvContact.setVisibility(View.GONE);
                    initFriendData(getIntent().getIntegerArrayListExtra("friendIds"));
                }else {
                    svContact.setVisibility(View.GONE);
                    adapter = new TeacherContactListAdapter(this,memories,gvContact);
                gvContact.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * A new client is built for each call with this activity as the listener, so results arrive
     * through finishListener or failedListener.
     */
    public void connection(int id){
        SNSP.SNSPClazz.Builder builder = SNSP.SNSPClazz.newBuilder();
        builder.setId(id);
        BrataLixAsyncClient client = new BrataLixAsyncClient(this,this);
        // Set before posting because getReponseClass reads it to choose the response type.
        currentTaskUri = "clazz-members";
        client.postData("clazz-members", builder.build());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnTitleLeft:
                MainActivity.invoke(this,1);
                finish();
                break;
            case R.id.btnInChatRoom:
                // Classes-mode launches open the chat only when started as group members; they
                // pass clazzId -1 with the group flag true.
                if(clazzId!=-1){
                    ChatActivity.invoke(this, title, clazzId,false);
                }else{
                    if(isGroupMembers){
                        ChatActivity.invoke(this, title, clazzId,true);
                    }
                }
                break;

        }
    }

    @Override
    public void onclickBtn1(){
        PreManager.instance(mContext).setAttentionChanged(true);
        SNSP.SNSPTargetMemoryIds.Builder builder = SNSP.SNSPTargetMemoryIds.newBuilder();
        for(SNSP.SNSPMemory memory : memories){
            if(!memory.getIsFollowed()&&memory.getMemoryId()!= PreManager.instance(mContext).getCurrentMemoryId()){
                builder.addMemoryIds(memory.getMemoryId());
            }
        }

        BrataLixAsyncClient client = new BrataLixAsyncClient(this,this);
        currentTaskUri = "batch-follow";
        client.postData("batch-follow", builder.build());
    }

    @Override public void startListener() {
        showLoading();
    }

    /**
     * Private overload taking a member; it does not replace Activity.startActivity(Intent),
     * because the parameter type differs. It tags the launch with CONTACT_LIST_ACTIVITY as the
     * origin.
     */
    private void startActivity(SNSP.SNSPMemory m){
        Intent it = new Intent(mContext, UserInfoActivity.class);
        it.putExtra("memory",m);
        it.putExtra("come_from",UserInfoActivity.CONTACT_LIST_ACTIVITY);
        mContext.startActivity(it);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only gvContact uses this listener; the teacher and child grids have their own listeners.
        startActivity(memories.get(position));
    }

    @Override public void finishListener(com.google.protobuf.Message response) {
        // Batch-follow responses only dismiss loading.
        dismissLoading();
        if(currentTaskUri.equals("clazz-members")){
            // Marks the class as fetched, replaces the member list, saves converted copies to the
            // database, refreshes the UI and caches the list under "<currentMemoryId>_<clazzId>"
            // (for example, user 42 and class 7 give "42_7").
            mapClazzConnected.put(clazzId,true);
            SNSP.SNSPMemories ms = (SNSP.SNSPMemories)response;
            this.memories.clear();
            this.memories.addAll(ms.getMemoriesList());
            ArrayList<Memory> memoryDataList = new ArrayList<Memory>();
            for (SNSP.SNSPMemory m : ms.getMemoriesList()){
                memoryDataList.add(Utils.convertToMemory(m));
            }
            DBAdapter.instance(mContext).insertMemory(memoryDataList);
            showData();
            Utils.saveObject(this,memories, PreManager.instance(this).getCurrentMemoryId() + "_" + clazzId);
        }
    }

    private void showData(){
        // Count comes from the list size here, unlike the c.count shown in Classes mode.
        btnTitleRight.setText(String.format(getString(R.string.btn_person),memories.size()));
        initdata();
        // The reset to the top is posted with a 50 ms delay, so it runs on a later main-thread
        // pass after the grids were updated.
        scrollHandler.sendEmptyMessageDelayed(0, 50);
        attentionVisible();
    }

    private void attentionVisible(){
        // True if any member other than the current user is not followed; the result is only
        // written to the log.
        boolean isShowAtt= false;
        for(SNSP.SNSPMemory memory : memories){
            if(!memory.getIsFollowed()&&memory.getMemoryId()!= PreManager.instance(mContext).getCurrentMemoryId()){
                isShowAtt =  true;
            }
        }
        FLog.v("log", "isShowAtt = %b", isShowAtt);
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch
     * views.
     */
    private Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            svContact.scrollTo(0, 0);
        }
    };

    private void initdata(){
        // With an empty member list both lists stay empty, and both grids and their headers are
        // hidden.
        childs.clear();
        teachers.clear();
        if(memories.size()>0){
            SNSP.SNSPMemory m =null;
            for(int i=0;i<memories.size();i++){
                m = memories.get(i);
                if(m.getIsChild()){
                    childs.add(m);
                }else{
                    teachers.add(m);
                }
            }
        }
        svContact.setVisibility(View.VISIBLE);
    // The first fill creates the adapter; later fills reuse it and only notify it, since the list
    // object is the same.
    if(childs.size()>0){
        gvChild.setVisibility(View.VISIBLE);
        tvChild.setVisibility(View.VISIBLE);
        if(adapterChild== null){
            adapterChild = new TeacherContactListAdapter(this,childs,gvChild);
            gvChild.setAdapter(adapterChild);
        }else{
            adapterChild.notifyDataSetChanged();
        }

    }else{
        gvChild.setVisibility(View.GONE);
        tvChild.setVisibility(View.GONE);
    }
    if(teachers.size()>0){
        gvTeacher.setVisibility(View.VISIBLE);
        tvTeacher.setVisibility(View.VISIBLE);
        if(adapterTeacher==null){
            adapterTeacher = new TeacherContactListAdapter(this,teachers,gvTeacher);
            gvTeacher.setAdapter(adapterTeacher);
        }else{
            adapterTeacher.notifyDataSetChanged();
        }
    }else{
        gvTeacher.setVisibility(View.GONE);
        tvTeacher.setVisibility(View.GONE);
    }
    }

    private void initFriendData(ArrayList<Integer> friends){
        // Friends go to the first grid under the my_friends label, and everyone else goes to the
        // second grid headed with the screen title. With a null friend list, every member lands in
        // the second grid.
        childs.clear();
        teachers.clear();
        if(memories.size()>0){
            SNSP.SNSPMemory m =null;
            for(int i=0;i<memories.size();i++){
                m = memories.get(i);
                if(isFriends(friends, m.getMemoryId())){
                    teachers.add(m);
                }else{
                    childs.add(m);
                }
            }
        }
        svContact.setVisibility(View.VISIBLE);
        if(childs.size()>0){
            gvChild.setVisibility(View.VISIBLE);
            tvChild.setVisibility(View.VISIBLE);
            tvSecond.setText(title);
            if(adapterChild== null){
                adapterChild = new TeacherContactListAdapter(this,childs,gvChild);
                gvChild.setAdapter(adapterChild);
            }else{
                adapterChild.notifyDataSetChanged();
            }

        }else{
            gvChild.setVisibility(View.GONE);
            tvChild.setVisibility(View.GONE);
        }
        if(teachers.size()>0){
            tvFirst.setText(getString(R.string.my_friends));
            gvTeacher.setVisibility(View.VISIBLE);
            tvTeacher.setVisibility(View.VISIBLE);
            if(adapterTeacher==null){
                adapterTeacher = new TeacherContactListAdapter(this,teachers,gvTeacher);
                gvTeacher.setAdapter(adapterTeacher);
            }else{
                adapterTeacher.notifyDataSetChanged();
            }
        }else{
            gvTeacher.setVisibility(View.GONE);
            tvTeacher.setVisibility(View.GONE);
        }
    }

    private boolean isFriends(ArrayList<Integer> friends, int memoryId) {
        // Linear scan per member. For example, friends [3, 5] and id 5 give true; a null list
        // gives false.
        if(friends!=null){
            Iterator<Integer> iterator = friends.iterator();
            while(iterator.hasNext()){
                if(iterator.next().intValue() == memoryId){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void failedListener(Throwable error) {
        dismissLoading();
        // On network failure, falls back to the cached list for this user and class (key "<id>_-1"
        // in Classes mode), and shows a slow-network toast only when nothing is cached.
        Object object = Utils.getObject(this,PreManager.instance(this).getCurrentMemoryId() + "_" + clazzId);
        if(object!=null){
            this.memories.clear();
            this.memories.addAll((List)object);
            showData();
        }else{
            Toast.makeText(this, R.string.net_slowly,Toast.LENGTH_SHORT).show();
        }
    }

    private void loadLocalData(){
        // Uses the same key that finishListener writes; if nothing is cached, the screen stays
        // empty and no request is made.
        Object object = Utils.getObject(this,PreManager.instance(this).getCurrentMemoryId() + "_" + clazzId);
        if(object!=null){
            this.memories.clear();
            this.memories.addAll((List) object);
            showData();
        }
    }

    @Override public <T extends com.google.protobuf.Message> com.google.protobuf.Message getReponseClass() {
        // The response prototype follows currentTaskUri: SNSPMemories for member fetches, the
        // empty Void message for batch-follow.
        return currentTaskUri.equals("clazz-members") ? SNSP.SNSPMemories.getDefaultInstance() : SNSPVoid.Void.getDefaultInstance();
    }

    public static void invoke(Context context, String title,int clazzId) {
        Intent intent = new Intent(context, ContactListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("clazz_id", clazzId);
        // The tab bar is shown only when the class is the user's own class.
        if(clazzId == PreManager.instance(context).getMyclazz()){
            intent.putExtra("show_tab", true);
        }else{
            intent.putExtra("show_tab", false);
        }
        context.startActivity(intent);
    }

    public static void invoke(Context context, String title,Classes clazz,boolean isGroupMembers) {
        Intent intent = new Intent(context, ContactListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("clazzes",clazz);
        // No class id is put, so clazzId becomes -1, and the tab bar follows isGroupMembers.
        intent.putExtra("show_tab", isGroupMembers);
        intent.putExtra("isGroupMembers",isGroupMembers);
        context.startActivity(intent);
    }

    public static void invoke(Context context, String title,Classes clazz, ArrayList<Integer> friendIds) {
        Intent intent = new Intent(context, ContactListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("clazzes",clazz);
        intent.putExtra("show_tab", false);
        // The ids decide the friend split when the title is a follower or following label.
        intent.putIntegerArrayListExtra("friendIds",friendIds);
        context.startActivity(intent);
    }
}
