/*
 * Detail screen for one notice received as a serializable extra. onCreate fills the time and the
 * content by messageType, turns the notice's read and unread id lists into names from the local
 * member table, and gives each list to its own grid. onResume paints the title bar for the saved
 * skin. onClick, reached through BaseActivity's click listener, closes the screen or opens the
 * picture in NewPicActivity.
 */
package com.bratalix.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.NoticeDetailAdapter;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.data.Notice;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.util.ExpressionUtil;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.WebImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知详情: one sent notice with the names of the members who have read it and of those who have
 * not.
 */
public class NoticeDetailActivity extends BaseActivity {

	/**
	 * One grid cell: the id is kept next to the shown name so the adapter has both.
	 */
	public static class MemoryName {
		public String name;
		public int memoryId;
	}

	private Notice notice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_detail_layout);
		// The notice extra must be present, since every step below reads it.
		notice = (Notice) getIntent().getSerializableExtra("notice");

		// The activity itself is the listener; clicks end in onClick below.
		findViewById(R.id.btnTitleLeft).setOnClickListener(this);
		findViewById(R.id.btnTitleRight).setVisibility(View.GONE);
		((TextView) findViewById(R.id.tvTitleLeft)).setText(R.string.notice_detail);
		((TextView) findViewById(R.id.tvNoticeTime)).setText(Utils.getDateTime(this, notice.createTime));

		// Same preview rule as the outbox list: 0 and 1 are text, 2 a picture, 3 a voice.
		TextView tvContent = (TextView) findViewById(R.id.tvContent);
		if (notice.messageType == 2) {
			tvContent.setVisibility(View.GONE);
			WebImageView wivPic = (WebImageView) findViewById(R.id.wivChatcontentl);
			wivPic.setVisibility(View.VISIBLE);
			// fileUri is the small preview URL and fileKey the full picture key, as
			// convertToNotice stores them.
			wivPic.setImageUrl(notice.fileKey, notice.fileUri, R.drawable.image_loading_bg);
			// A tap opens the full picture by its key in NewPicActivity.
			wivPic.setOnClickListener(this);
		} else if (notice.messageType == 3) {
			// A voice notice shows only a label here, with no playback.
			tvContent.setText(R.string.audio);
		} else {
			// The emoticon size matches the chat text size, so faces line up with the letters.
			int size = getResources().getDimensionPixelSize(R.dimen.chat_small_face_size);
			tvContent.setText(ExpressionUtil.getExpressionString(this, notice.content, "\\[[\u4e00-\u9fff]+\\]", size));
		}

		List<MemoryName> readNames = new ArrayList<MemoryName>();
		List<MemoryName> unreadNames = new ArrayList<MemoryName>();
		// An empty id string would count as one id, so it is skipped.
		for (int i = 0; !TextUtils.isEmpty(notice.readMemoryIds) && i < notice.getReadMemoryIdsCount(); i++) {
			// Names follow the order of the id list, one member-table lookup per id.
			readNames.add(getMemoryName(notice.getReadMemoryIds(i)));
		}
		for (int i = 0; !TextUtils.isEmpty(notice.unReadMemoryIds) && i < notice.getUnreadMemoryIdsCount(); i++) {
			unreadNames.add(getMemoryName(notice.getUnreadMemoryIds(i)));
		}
		((TextView) findViewById(R.id.tvReadCount)).setText(String.format(getString(R.string.tv_read), readNames.size()));
		((TextView) findViewById(R.id.tvUnread)).setText(String.format(getString(R.string.tv_unread), unreadNames.size()));
		((GridView) findViewById(R.id.mgvNoticeRead)).setAdapter(new NoticeDetailAdapter(this, readNames, true));
		((GridView) findViewById(R.id.mgvNoticeUnread)).setAdapter(new NoticeDetailAdapter(this, unreadNames, false));
	}

	/**
	 * The name comes from the local member table; an unknown member shows its id.
	 */
	private MemoryName getMemoryName(int memoryId) {
		MemoryName item = new MemoryName();
		item.memoryId = memoryId;
		Memory m = DBAdapter.instance(this).getMemory(memoryId);
		// Example: member 12 missing from the table, or with an empty name, is shown as "12".
		item.name = m != null && !TextUtils.isEmpty(m.name) ? m.name : String.valueOf(memoryId);
		return item;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Title bar follows the chosen skin like the other screens: 8 and 9 are pictures, the
		// rest colours; the back button uses selector n+1 for skin n above 0.
		int skin = getSharedPreferences("change_skin", Context.MODE_PRIVATE).getInt("change_skin_skin", 0);
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		if (skin >= 8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin" + (skin + 1), "drawable", getPackageName()));
		} else {
			rlTitle.setBackgroundColor(getResources().getColor(getResources().getIdentifier("skin_text" + (skin + 1), "color", getPackageName())));
		}
		if (skin > 0) {
			((LinearLayout) findViewById(R.id.btnTitleLeft)).setBackgroundResource(getResources().getIdentifier(
					"btn_title_right_selector" + (skin + 1), "drawable", getPackageName()));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnTitleLeft:
			finish();
			break;
		case R.id.wivChatcontentl:
			// The key is resolved by NewPicActivity, which downloads it under FILE_DIR_ROOT on
			// first view.
			NewPicActivity.invoke(this, notice.fileKey, true);
			break;
		}
	}

	public static void invoke(Context context, Notice notice) {
		Intent intent = new Intent(context, NoticeDetailActivity.class);
		intent.putExtra("notice", notice);
		context.startActivity(intent);
	}
}
