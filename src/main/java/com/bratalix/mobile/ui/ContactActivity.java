/*
 * Shows the user's contacts as an expandable list of up to three groups, in this order: the user's
 * own class, a group of members, and the classes that have members. On creation it shows the
 * cached contacts at once. On resume it may post a "contacts" request with itself as listener. A
 * successful response is cached, written to the database (partly on a background thread) and
 * rebuilt into the list through showData. A failed request falls back to the cache. Group and
 * child clicks open either a contact list screen or a user info screen.
 */
package com.bratalix.mobile.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.ClassesAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.client.BrataLixAsyncClient.AsyncTcpListener;
import com.bratalix.mobile.data.Classes;
import com.bratalix.mobile.data.Clazz;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPClazz;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPContacts;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPMemory;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;
import com.bratalix.youmemg.UmengData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends BaseActivity implements
        OnChildClickListener, ExpandableListView.OnGroupClickListener,
        View.OnClickListener, AsyncTcpListener {
    private ExpandableListView elContacts;
    /**
     * Rows of the list, cleared and refilled in place by showData; the same list object is handed
     * to the adapter.
     */
    private List<Classes> classesList = new ArrayList<Classes>();
    /**
     * Static and public, so it is shared by every instance and can be set from outside; it starts
     * true so the first resume fetches, and a successful response clears it.
     */
    public static boolean needRefresh = true;
    /**
     * Created by the first showData call and reused after that.
     */
    private ClassesAdapter adapter;
    private ArrayList<Integer> friendIds;
    private LinearLayout llContact;
    private TextView tvTitle;
    private Button btnTitleRight;
    private LinearLayout serach_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_layout);
        init();
        MobclickAgent.onEvent(this, "active", UmengData.linkManStar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches when the static flag is still set or the attention-changed preference is on;
        // otherwise only the current list is redrawn.
        if (needRefresh
                || PreManager.instance(mContext).getAttentionChanged()) {
            // This activity is the listener, so startListener, finishListener or failedListener
            // below handle the exchange.
            new BrataLixAsyncClient(this, this).postData("contacts",
                    null);
        }
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
        // Colour per skin index, read from the change_skin preference with 0 as the default; for
        // example, index 3 gives R.color.skin_text4.
        int changeSkinImg[] = {R.color.skin_text1, R.color.skin_text2,
                R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
                R.color.skin_text6, R.color.skin_text7, R.color.skin_text8,
                R.color.skin_text9, R.color.skin_text10};
        SharedPreferences pre = getSharedPreferences("change_skin", MODE_PRIVATE);
        int num = pre.getInt("change_skin_skin", 0);
        // Skins 9 and 10 use a drawable title background, the others a plain color
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.rlTitle);
        if (num == 9) {
            String skinName = "ic_title_skin10";
            // The drawable is looked up by name at runtime rather than through a generated id.
            int ident = getResources().getIdentifier(skinName, "drawable",
                    getPackageName());
            rl.setBackgroundResource(ident);

        } else if (num == 8) {
            String skinName = "ic_title_skin9";
            int ident = getResources().getIdentifier(skinName, "drawable",
                    getPackageName());
            rl.setBackgroundResource(ident);

        } else {
            rl.setBackgroundColor(getResources()
                .getColor(changeSkinImg[num]));
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobclickAgent.onEvent(this, "active", UmengData.linkManEnd);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Binds the views and shows any cached contacts with deleteGroup false, so stored group
     * members and the attention flag are left untouched.
     */
    private void init() {
        llContact = (LinearLayout) findViewById(R.id.llContact);

        tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
        tvTitle.setText(getString(R.string.tab_contact));

        ImageView iv = (ImageView) findViewById(R.id.left_button);
        iv.setImageResource(R.drawable.main_logo);

        // Hides the right title button.
        findViewById(R.id.btnTitleRight).setVisibility(View.GONE);
        serach_layout = (LinearLayout)findViewById(R.id.serach_layout);
        serach_layout.setOnClickListener(this);
        elContacts = (ExpandableListView) findViewById(R.id.elContacts);
        elContacts.setOnChildClickListener(this);
        elContacts.setOnGroupClickListener(this);

        // Copy saved by finishListener after an earlier successful fetch.
        SNSPContacts contacts = Utils.getContact(this);
        if (contacts != null) {
            showData(contacts, false);
        }
    }

    /**
     * Handles a child click. The group's fields are tested in order (clazzList, memoryList, clazz)
     * and the first non-null one decides. Only the classes group is built with clazzList, so
     * childPosition indexes its filtered list.
     */
    private void startActivity(int groupdPosition, int childPosition) {
        if (classesList.get(groupdPosition).clazzList != null) {
            SNSPClazz clazz = classesList.get(groupdPosition).clazzList
                    .get(childPosition);
            ContactListActivity.invoke(mContext, clazz.getName(),
                    clazz.getId());
        } else if (classesList.get(groupdPosition).memoryList != null) {
            UserInfoActivity.invoke(mContext,
                    classesList.get(groupdPosition)
                            .memoryList.get(childPosition));
        } else if (classesList.get(groupdPosition).clazz != null) {
            SNSPClazz clazz = classesList.get(groupdPosition).clazz;
            ContactListActivity.invoke(mContext, clazz.getName(),
                    clazz.getId());
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        startActivity(groupPosition, childPosition);
        // Returning false leaves the list's default handling in place.
        return false;
    }

    @Override
    public void startListener() {
        showLoading();
    }

    @Override
    public void finishListener(Message response) {
        dismissLoading();
        // From now on, resumes skip the fetch unless the attention-changed preference is set.
        needRefresh = false;
        final SNSPContacts contacts = (SNSPContacts) response;
        Utils.saveContact(this, contacts);

        // The table is cleared here, before showData runs, so the member-group record that
        // showData inserts afterwards is not wiped.
        DBAdapter.instance(mContext).clearClazz();
        
        new Thread() {
            @Override
            public void run() {
                // Every class in the response is stored, including classes with no members, which
                // the list leaves out. Member data is pulled only after these inserts finish.
                for (int i = 0; i < contacts.getGroupClazzesCount(); i++) {
                    DBAdapter.instance(mContext).insertClazz(
                            Utils.convertToClazz(mContext,
                                    contacts.getGroupClazzes(i)));
                }
                
                ChatService.pullClazzMemories(mContext);
            }
        }.start();
        
        showData(contacts, true);
    }
    
    /**
     * Rebuilds the list from a contacts message. deleteGroup is true only for fresh server data:
     * it then deletes the group's stored members before the new ones are inserted and clears the
     * attention-changed flag.
     */
    public void showData(SNSPContacts contacts, boolean deleteGroup) {
        ArrayList<Memory> memoryDataList = new ArrayList<Memory>();
        classesList.clear();
        SNSPClazz myClazz = contacts.getMyClazzes();
        // The user's own class is shown only if it has members. With hasChild false, a click on
        // the group opens its list directly, and its id is saved in preferences.
        if (myClazz != null && myClazz.getMemberCount() > 0) {
            Classes msg = new Classes(R.drawable.my_class_icon,
                    getString(R.string.my_clazz), myClazz.getMemberCount());
            msg.hasChild = false;
            classesList.add(msg);
            msg.clazz = myClazz;
            PreManager.instance(mContext).setMyclazz(myClazz.getId());
        }

        int membersCount = contacts.getGroupMembersCount();
        if (membersCount > 0) {
            // The group title comes from the first member's group name.
            Classes msg = new Classes(R.drawable.teacher_icon,
                    contacts.getGroupMembers(0).getGroupName(), membersCount);
            msg.memoryList = contacts.getGroupMembersList();
            for (SNSPMemory m : msg.memoryList) {
                // Converted copies are collected for the single insertMemory call near the end.
                memoryDataList.add(Utils.convertToMemory(m));
            }
            msg.isGroupMembers = true;
            msg.hasChild = false;
            classesList.add(msg);
            
            // Stores the member group as a class record with id 0 and type 1, named after the
            // group.
            Clazz clazz = new Clazz();
            clazz.clazzId = 0;
            clazz.clazzType = 1;
            clazz.memberCount = membersCount;
            clazz.name = contacts.getGroupMembers(0).getGroupName();

            if (deleteGroup) {
                // Removes the members stored under this group name, so the later insertMemory does
                // not keep stale ones; the deleted count is only logged.
                int count = DBAdapter.instance(mContext).deleteGroupMemorys(clazz.name);
                FLog.e("ContactActivity", "count=" + count);
            }

            DBAdapter.instance(mContext).insertClazz(clazz);
        }

        int clazzCount = contacts.getGroupClazzesCount();
        if (clazzCount > 0) {
            Classes msg = new Classes(R.drawable.class_icon,
                    getString(R.string.clazzes), clazzCount);
            // Keeps only classes with members and resets count to that number. For example, 5
            // classes with 2 empty give count 3; if all are empty, the group is left out.
            msg.clazzList = new ArrayList<SNSPClazz>();
            List<SNSPClazz> clazzes = contacts.getGroupClazzesList();
            for (SNSPClazz e : clazzes) {
                if (e.getMemberCount() > 0) {
                    msg.clazzList.add(e);
                }
            }
            msg.hasChild = true;
            msg.count = msg.clazzList.size();
            
            if (msg.clazzList.size() > 0) {
                classesList.add(msg);
            }
        }

        // Runs even when there was no member group, in which case the list is empty.
        DBAdapter.instance(mContext).insertMemory(memoryDataList);
        
        // Cleared for fresh server data only, so the next onResume does not refetch for the same
        // change; cached data leaves it set for onResume to fetch.
        if (deleteGroup) {
            PreManager.instance(mContext).setAttentionChanged(false);
        }

        // The first call creates and attaches the adapter; later calls pass the refreshed list to
        // it and redraw.
        if (adapter == null) {
            adapter = new ClassesAdapter(this, classesList);
            elContacts.setAdapter(adapter);
        } else {
            adapter.setClassesList(classesList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void failedListener(Throwable error) {
        dismissLoading();
        // Falls back to the cache only when nothing is shown yet; an already shown list is kept.
        // The toast appears in both cases.
        if (classesList.size() == 0) {
            SNSPContacts contacts = Utils.getContact(this);
            if (contacts != null) {
                showData(contacts, false);
            }
        }
        
        Toast.makeText(this, R.string.net_slowly, Toast.LENGTH_SHORT).show();
    }

    @Override
    public <T extends Message> Message getReponseClass() {
        // Gives the client the message type used to parse the response.
        return SNSPContacts.getDefaultInstance();
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view,
            int groupPosition, long id) {
        // Only childless groups with a positive count open a screen on click; the classes group
        // just expands, since false keeps the default behaviour.
        if (classesList.get(groupPosition).hasChild == false
                && classesList.get(groupPosition).count > 0) {
            startActivity(groupPosition);
        }
        return false;
    }

    /**
     * Handles a group click. For the member group, users who are not parents get the overload with
     * the true flag, and all other cases pass friendIds; a group holding only a class opens that
     * class's contact list.
     */
    private void startActivity(int groupdPosition) {
        Classes c = classesList.get(groupdPosition);
        if (c.memoryList != null) {
            if (c.isGroupMembers && MainActivity.mIsParent == false) {
                ContactListActivity.invoke(mContext, c.user, c, true);
            } else {
                ContactListActivity.invoke(mContext, c.user, c, friendIds);
            }
        } else if (c.clazz != null) {
            SNSPClazz clazz = classesList.get(groupdPosition).clazz;
            ContactListActivity.invoke(mContext, clazz.getName(),
                    clazz.getId());
        }
    }

    /**
     * Dispatches by view id; the search bar registered in init opens the search screen.
     */
    @Override
    public void onClick(View arg0) {
        if (arg0.getId() == R.id.btnTitleRight) {
            startActivity(new Intent(mContext, AddContactActivity.class));
        }
        if(arg0.getId() == R.id.serach_layout){
            startActivity(new Intent(mContext, SerachContactActivity.class)); 
        }
    }
}
