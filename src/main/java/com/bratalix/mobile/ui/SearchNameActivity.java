/*
 * Searches contacts by name. The title button sends "contact-search" with an SNSPMemory holding
 * only the typed name, with loading shown until a result arrives. finishListener keeps the
 * returned SNSPMemories, shows them in the list and stores each one as a Memory through DBAdapter.
 * Tapping a row opens UserInfoActivity with that SNSPMemory, marked as coming from
 * SEARCH_NAME_ACTIVITY.
 */
package com.bratalix.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.SearchListAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.Utils;

import java.util.ArrayList;

public class SearchNameActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, BrataLixAsyncClient.AsyncTcpListener {

	private static final String LOG_TAG = SearchNameActivity.class.getSimpleName();
	private TextView tvTitle;
	private Button btnTitleRight;
	private EditText etSearch;
	private ListView lvSearch;
	private SearchListAdapter adapter;
	private LinearLayout btnTitleLeft;
	/**
	 * The latest search result. Row positions index into it, and it is replaced together with the
	 * adapter's data, so the two stay in step.
	 */
	private SNSP.SNSPMemories memories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_name_layout);
		init();
	}

	private void init() {
		int[] imgId = new int[] { R.color.skin_text1, R.color.skin_text2,
				R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
				R.color.skin_text6, R.color.skin_text7, R.color.skin_text8,
				R.color.skin_text9, R.color.skin_text10 };
		// Mode 0 is Context.MODE_PRIVATE. Skin 0 to 7 picks a colour from imgId and 8 or 9 a
		// drawable, so the value has to stay within 0 to 9.
		int selecte2 = getSharedPreferences("change_skin",
				0).getInt("change_skin_skin", 0);
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		if (selecte2 == 9)
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin10", "drawable", getPackageName()));
		else if (selecte2 == 8)
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin9", "drawable", getPackageName()));
		else
			rlTitle.setBackgroundColor(getResources().getColor(
					imgId[selecte2]));

		tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
		etSearch = (EditText) findViewById(R.id.etSearch);
		lvSearch = (ListView) findViewById(R.id.lvSearch);
		lvSearch.setOnItemClickListener(this);
		btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
		int skinSelecte = getSharedPreferences(
				"change_skin", 0).getInt("change_skin_skin", 0);
		// Skin n above 0 picks selector n+1, so skin 2 gives "btn_title_right_selector3".
		if (skinSelecte > 0)
			btnTitleLeft.setBackgroundResource(getResources()
					.getIdentifier(
							"btn_title_right_selector" + (skinSelecte + 1),
							"drawable", getPackageName()));
		btnTitleLeft.setOnClickListener(this);
		btnTitleRight = (Button) findViewById(R.id.btnTitleRight);
		btnTitleRight.setOnClickListener(this);
		initData();
	}

	private void initData() {
		tvTitle.setText(getResources().getString(R.string.search_name));
		btnTitleRight.setBackgroundResource(R.drawable.btn_search_selector);
		btnTitleRight.setText(getResources().getString(R.string.btn_search));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTitleRight:
			search();
			break;
		case R.id.btnTitleLeft:
			finish();
			break;
		}
	}

	private void search() {
		SNSP.SNSPMemory.Builder snBuilder = SNSP.SNSPMemory.newBuilder();
		// Appending "" turns the Editable into a String; an empty box sends an empty name, as
		// nothing checks it.
		snBuilder.setName(etSearch.getText() + "");
		BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
		client.postData("contact-search", snBuilder.build());
	}

	@Override
	public void startListener() {
		showLoading();
	}

	/**
	 * Overloads startActivity by position and launches through mContext; it reads memories, so it
	 * is reached only after a result has filled the list.
	 */
	private void startActivity(int position) {
		Intent it = new Intent(mContext, UserInfoActivity.class);
		it.putExtra("memory", memories.getMemories(position));
		it.putExtra("come_from", UserInfoActivity.SEARCH_NAME_ACTIVITY);
		mContext.startActivity(it);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(position);
	}

	@Override
	public void finishListener(Message response) {
		dismissLoading();
		memories = (SNSP.SNSPMemories) response;
		// The first result creates the adapter; later results swap new data into the same adapter
		// and redraw it.
		if (adapter == null) {
			adapter = new SearchListAdapter(this, memories);
			lvSearch.setAdapter(adapter);
		} else {
			adapter.setMemories(memories);
			adapter.notifyDataSetChanged();
		}
		
		// Every result is converted to Memory and written to the database in one insert after the
		// list is updated.
		ArrayList<Memory> memoryList = new ArrayList<Memory>();
		for (SNSP.SNSPMemory memory : memories.getMemoriesList()){
			memoryList.add(Utils.convertToMemory(memory));
		}
		DBAdapter.instance(mContext).insertMemory(memoryList);
	}

	@Override
	public void failedListener(Throwable error) {
		dismissLoading();
		// A failure is only logged, and the list keeps showing the previous results.
		FLog.v(LOG_TAG, "failed msg = %s", error);
	}

	@Override
	public <T extends Message> Message getReponseClass() {
		// The response is parsed as SNSPMemories, which the cast in finishListener relies on.
		return SNSP.SNSPMemories.getDefaultInstance();
	}
}
