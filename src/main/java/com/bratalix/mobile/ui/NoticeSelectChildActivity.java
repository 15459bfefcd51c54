/*
 * Lets the user pick notice recipients from a two-level list of classes and their members, then
 * hands the selection to MuilteNoticeActivity. Selection lives in the isChecked flags on the Clazz
 * and Memory objects in classesList, which the adapter shares, and the buttons recompute their
 * labels from those flags. Data comes either from the local database or, when a refresh is needed
 * or nothing is stored yet, from a "contacts" request. finishListener writes that response to the
 * database on a background thread and reloads the list after a delay.
 */
package com.bratalix.mobile.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.NoticeSelectChildAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Classes;
import com.bratalix.mobile.data.Clazz;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPClazz;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPContacts;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPMemory;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPPermission;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, list and async-response listener, so every callback below reads and
 * writes the same classesList.
 */
public class NoticeSelectChildActivity extends BaseActivity implements
		ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,BrataLixAsyncClient.AsyncTcpListener {

	private ExpandableListView elContacts;
	private NoticeSelectChildAdapter adapter;
	private List<Clazz> classesList = new ArrayList<Clazz>();
	private Button btnAll, btnTrue;
	/**
	 * Filled only on confirm: member IDs picked one by one, in list order.
	 */
	private ArrayList<Integer> selectIds = new ArrayList<Integer>();
	/**
	 * Class IDs chosen as whole classes; selectNames holds the matching names of both kinds in the
	 * order they were added.
	 */
	private ArrayList<Integer> selectClazzIds = new ArrayList<Integer>();
	private ArrayList<String> selectNames = new ArrayList<String>();
	// 1: not everything selected, 2: everything selected
	private int all = 1;
	/**
	 * Stays true until the first server response, so a server reply that still leaves the list
	 * empty does not start another request from getData.
	 */
	private boolean isFirst = true;

	public ExpandableListView getListView() {
		return elContacts;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_select_child);
		init();
		isFirst = true;
		elContacts = (ExpandableListView) findViewById(R.id.elContacts);
		adapter = new NoticeSelectChildAdapter(this, classesList);
		elContacts.setAdapter(adapter);
		elContacts.setOnChildClickListener(this);
		elContacts.setOnGroupClickListener(this);
		
		btnAll = (Button) findViewById(R.id.btnAll);
		btnAll.setOnClickListener(this);
		btnTrue = (Button) findViewById(R.id.btnTrue);
		btnTrue.setOnClickListener(this);
		// Runs last because getData may call the adapter and the async client, which need the
		// views above.
		loadData();
	}

	/**
	 * getData fills classesList synchronously from the database, or leaves it empty and starts a
	 * request; the adapter is redrawn either way.
	 */
	private void loadData() {
		getData();
		adapter.notifyDataSetChanged();
	}
	/*
	 * 设置Title消息栏
	 */
	private void init() {
		// Indexed by the saved skin number: skin 3 gives skin_text4, while skins 8 and 9 use title
		// drawables instead of a color.
		int[] imgId = {R.color.skin_text1, R.color.skin_text2, R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
				R.color.skin_text6, R.color.skin_text7, R.color.skin_text8, R.color.skin_text9, R.color.skin_text10
		};
		SharedPreferences skinPreferences = getSharedPreferences("change_skin", 0);
		int selecte2 = skinPreferences.getInt("change_skin_skin", 0);
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		if(selecte2 == 9) {
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin10", "drawable", getPackageName()));
		}else if(selecte2 == 8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin9", "drawable", getPackageName()));
		}else{
			rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
		}
		TextView tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
		tvTitle.setText(getString(R.string.notice_select_contacts));
		LinearLayout tabsLayout = (LinearLayout)findViewById(R.id.tabs);
		LinearLayout btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
		SharedPreferences sp = getSharedPreferences("change_skin", 0);
		int skinSelecte = sp.getInt("change_skin_skin", 0);
		// A non-zero skin picks numbered drawables, e.g. skin 2 gives "btn_title_right_selector3"
		// and "tab_bg3"; skin 0 keeps the plain "tab_bg" tabs.
		if(skinSelecte>0){
			btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector" + 
					  (skinSelecte+1), "drawable", getPackageName()));
			tabsLayout.setBackgroundResource(getResources().getIdentifier("tab_bg" + 
					  (skinSelecte+1), "drawable", getPackageName()));
		}else{
			tabsLayout.setBackgroundResource(getResources().getIdentifier("tab_bg", "drawable", getPackageName()));
		}
		btnTitleLeft.setOnClickListener(this);
		Button btnTitleRight = (Button) findViewById(R.id.btnTitleRight);
        btnTitleRight.setVisibility(View.GONE);
	}

	public void onUpdateBtn() {
		FLog.d("NoticeSelectChildActivity", "onUpdateBtn");
		// The confirm label shows how many members are checked.
		btnTrue.setText(getString(R.string.btn_true, getCount()));
		// Recomputes all from the flags before choosing the toggle text, so the label matches the
		// current selection.
		updateAllState();
		if (all == 1) {
			btnAll.setText(getString(R.string.btn_all));
		}else{
			btnAll.setText(getString(R.string.btn_all_no));
		}
	}

	/**
	 * 更新全选按钮状态
	 */
	private void updateAllState() {
		
		
		// Starts at "everything selected" and drops to 1 at the first unchecked member; an empty
		// list, or classes with no members, leave it at 2.
		all = 2;
		for (int i = 0; i < classesList.size(); i++) {
			for (int j = 0; j < classesList.get(i).memoryList.size(); j++) {
				if (!classesList.get(i).memoryList.get(j).isChecked) {
					all = 1;
					return;
				}
			}
		}
	}

	/**
	 * 获得选择人数
	 */
	private int getCount() {
		// Counts checked members only; a checked class flag adds nothing by itself.
		int count = 0;
		for (int i = 0; i < classesList.size(); i++) {
			for (int j = 0; j < classesList.get(i).memoryList.size(); j++) {
				if (classesList.get(i).memoryList.get(j).isChecked) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Sets the class flags too, because confirm checks the class flag to decide between sending a
	 * whole class and sending its members.
	 */
	private void selectAll(boolean isChecked) {
		for (int i = 0; i < classesList.size(); i++) {
			classesList.get(i).isChecked = isChecked;
			for (int j = 0; j < classesList.get(i).memoryList.size(); j++) {
				classesList.get(i).memoryList.get(j).isChecked = isChecked;
			}
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.btnAll:
			// Toggles: from 1 it checks everything and becomes 2, from 2 it clears everything and
			// becomes 1.
			switch (all) {
			case 1:
				all = 2;
				selectAll(true);
				adapter.notifyDataSetChanged();
				break;
			case 2:
				all = 1;
				selectAll(false);
				adapter.notifyDataSetChanged();
				break;
			}
			onUpdateBtn();
			break;
		case R.id.btnTrue:
			for (int i = 0; i < classesList.size(); i++) {
				// A checked class of any type other than 1 is sent as one class ID with its name.
				// A type-1 group, built in showData with ID 0, or an unchecked class adds each of
				// its checked members instead.
				if(classesList.get(i).isChecked&&classesList.get(i).clazzType!=1){
					selectClazzIds.add(classesList.get(i).clazzId);
					selectNames.add(classesList.get(i).name);
				}else{
					for (int j = 0; j < classesList.get(i).memoryList.size(); j++) {
						if(classesList.get(i).memoryList.get(j).isChecked){
							selectIds.add(classesList.get(i).memoryList.get(j).memoryId);
							selectNames.add(classesList.get(i).memoryList.get(j).name);
						}
					}
				}
			}
			// With nothing picked the screen stays open and only a toast is shown.
			if(selectIds.size()==0&&selectClazzIds.size()==0){
				Toast.makeText(mContext, mContext.getResources().getString(R.string.no_child), Toast.LENGTH_SHORT).show();
				return;
			}
			// The count passed on is the number of checked members, not the number of IDs
			// collected.
			MuilteNoticeActivity.invoke(this,selectClazzIds,selectIds,selectNames,getCount());
			finish();
			break;
		case R.id.btnTitleLeft:
			finish();
			break;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Returning false lets the list view run its default handling.
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// False keeps the default expand and collapse on group taps.
		return false;
		}

	public void getData() {
		classesList.clear();
		// While this flag is set the list stays empty, and the contents arrive through
		// finishListener.
		if(ContactActivity.needRefresh){
			new BrataLixAsyncClient(this,this).postData("contacts", null);
		}else{
			int type = PreManager.instance(mContext).getPermission();
			SNSPPermission permission = SNSP.SNSPPermission.NOTICE_SEND_TO_CLAZZGROUP_MEMBERS;
			// Users with the class-group-members permission see every stored class; everyone else
			// sees only their own class.
			if(type == permission.getNumber()){
				classesList.addAll(DBAdapter.instance(mContext).getAllClazzs());
			}else{
				classesList.addAll(DBAdapter.instance(mContext).getClazzByClazzId(PreManager.instance(mContext).getMyclazz()));
			}
			if(classesList.size() == 0 && isFirst){
				new BrataLixAsyncClient(this,this).postData("contacts", null);
			}
			for (int i = 0; i < classesList.size(); i++) {
				Clazz clazz = classesList.get(i);
				// The type-1 group takes its members from the cached contacts, leaving out the
				// current user; every other class reads its members from the database.
				if(clazz.clazzType == 1){
					clazz.memoryList = new ArrayList<Memory>();
					SNSPContacts contacts = Utils.getContact(this);
					if(contacts != null){
						int membersCount = contacts.getGroupMembersCount();
						if(membersCount > 0){
							Classes group = new Classes(R.drawable.teacher_icon, contacts.getGroupMembers(0).getGroupName(), membersCount);
							group.memoryList = contacts.getGroupMembersList();
							Memory memory = null;
							for (SNSPMemory m : group.memoryList) {
								memory = Utils.convertToMemory(m);
								if(memory.memoryId != PreManager.instance(mContext).getCurrentMemoryId()){
									clazz.memoryList.add(Utils.convertToMemory(m));
								}
							}
						}
					}
				}else{
					clazz.memoryList = DBAdapter.instance(mContext).getClazzMemorys(clazz.clazzId, true);
				}
			}
		}
	}

	@Override
	public void startListener() {
		// Loading cannot be cancelled, so the user waits for the response or failure.
		customProgressDialog.setCancelable(false);
		showLoading();
	}

	@Override
	public void finishListener(Message response) {
		final SNSPContacts contacts = (SNSPContacts) response;
		// Cleared before reloading so an empty result does not request again.
		isFirst = false;
		ContactActivity.needRefresh = false;
		Utils.saveContact(this, contacts);
		// Old classes are removed before the thread inserts the new ones, so the list is not
		// doubled.
		DBAdapter.instance(mContext).clearClazz();
		Thread thread = new Thread() {
			public void run() {
				showData(contacts);
				for (int i = 0; i < contacts.getGroupClazzesCount(); i++) {
					DBAdapter.instance(mContext).insertClazz(
							Utils.convertToClazz(mContext, contacts.getGroupClazzes(i)));
				}
				// Started after the class rows are inserted.
				ChatService.pullClazzMemories(mContext);
				
				// Waits 3000 ms, then hides loading and rebuilds the list from the database on the
				// handler's thread.
				handler.postDelayed(new Runnable() {
					public void run() {
						dismissLoading();
						loadData();
					}
				}, 3000L);
			}
		};
		thread.start();
	}

	@Override
	public void failedListener(Throwable error) {
		// On failure the list keeps whatever getData loaded.
		dismissLoading();
	}

	@Override
	public <T extends Message> Message getReponseClass() {
		// Tells the client to parse the reply as SNSPContacts.
		return SNSPContacts.getDefaultInstance();
	}
	
	/**
	 * Built during construction, so posted runnables run on the thread that created the activity.
	 */
	Handler handler = new Handler();
	/**
	 * Saves the user's own class ID when that class has members. It then stores the group members
	 * as a single class with ID 0 and type 1, named after the first member's group.
	 */
	public void showData(final SNSPContacts contacts) {
		ArrayList<Memory> memoryDataList = new ArrayList<Memory>();
		SNSPClazz myClazz = contacts.getMyClazzes();
		if(myClazz != null)
		if(myClazz.getMemberCount()>0){
			PreManager.instance(mContext).setMyclazz(myClazz.getId());
		}
		int membersCount = contacts.getGroupMembersCount();
		if(membersCount>0){
			for (SNSPMemory m : contacts.getGroupMembersList()) {
				memoryDataList.add(Utils.convertToMemory(m));
			}
			
			Clazz clazz = new Clazz();
			clazz.clazzId = 0;
			clazz.clazzType = 1;
			clazz.memberCount = membersCount;
			clazz.name = contacts.getGroupMembers(0).getGroupName();
			// Rows for a group with this name are removed first; the logged count is how many were
			// deleted.
			int count = DBAdapter.instance(mContext).deleteGroupMemorys(clazz.name);
			FLog.e("NoticeSelectChildActivity", "count=" + count );
			DBAdapter.instance(mContext).insertClazz(clazz);
		}
		// Runs even when there are no group members, in which case the list is empty.
		DBAdapter.instance(mContext).insertMemory(memoryDataList);
	}

}
