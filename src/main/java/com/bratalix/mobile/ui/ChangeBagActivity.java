/*
 * Shows a grid of seven talk-background thumbnails and saves the tapped position under
 * "change_skin_talk_bg" in the "change_skin" preferences. The title bar follows the skin index
 * that the skin picker saves in the same preferences. onCreate styles the back button once, and
 * onResume recolors the title bar each time the screen comes back. Umeng events mark the screen's
 * lifetime: a start event in onCreate and an end event in onDestroy, with onResume and onPause
 * paired for duration tracking.
 */
package com.bratalix.mobile.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.ChangeBgAdapter;
import com.bratalix.youmemg.UmengData;
import com.umeng.analytics.MobclickAgent;

public class ChangeBagActivity extends BaseActivity implements  AdapterView.OnItemClickListener {

	/**
	 * These are the seven drawables handed to the adapter, and grid position n shows entry n, so
	 * the saved position is an index from 0 to 6 into this array.
	 */
	private int[] imgId = {R.drawable.ic_talk_selecte1,R.drawable.ic_talk_selecte2,R.drawable.ic_talk_selecte3,R.drawable.ic_talk_selecte4,R.drawable.ic_talk_selecte5,
			R.drawable.ic_talk_selecte6,R.drawable.ic_talk_selecte7};
	private ChangeBgAdapter mAdapter;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_bg_list);
		
		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitleLeft);
		tvTitle.setText(getString(R.string.change_bg));
		
		LinearLayout btnTitleLeft = (LinearLayout)findViewById(R.id.btnTitleLeft);
		SharedPreferences select = this.getSharedPreferences("change_skin", Context.MODE_PRIVATE);
		int selecte = select.getInt("change_skin_skin", 0);
		// Skin 0 keeps the layout's default button background, and any other index loads a
		// numbered selector by name; for example, skin 2 loads "btn_title_right_selector3".
		if (selecte > 0)
			btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector"+(selecte+1), "drawable", getPackageName()));
		btnTitleLeft.setOnClickListener(this);
		
		
		GridView gridView = (GridView) findViewById(R.id.grid_view);
		mAdapter = new ChangeBgAdapter(this,imgId);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
		MobclickAgent.onEvent(this, "active", UmengData.settingTalkStar);// 统计 开始
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Skins 9 and 8 use title drawables named one number higher, and every other index picks a
		// color from this table; for example, a stored 3 gives skin_text4.
		int[] imgId = {R.color.skin_text1,R.color.skin_text2,R.color.skin_text3,R.color.skin_text4,R.color.skin_text5,	R.color.skin_text6,	R.color.skin_text7,	R.color.skin_text8, R.color.skin_text9, R.color.skin_text10};
		SharedPreferences select = this
				.getSharedPreferences("change_skin", Context.MODE_PRIVATE);
		int selecte2 = select.getInt("change_skin_skin", 0);
		RelativeLayout rlTitle = (RelativeLayout)findViewById(R.id.rlTitle);
		if(selecte2==9){
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin10", "drawable", getPackageName()));
		}else if (selecte2==8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin9", "drawable", getPackageName()));
		}else{
			rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
		}
		MobclickAgent.onResume(this);//umeng时长统计
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MobclickAgent.onEvent(this, "active", UmengData.settingTalkEnd);// 统计 结束
		
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);//umeng时长统计
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnTitleLeft:
		
			this.finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SharedPreferences select = this
				.getSharedPreferences("change_skin", Context.MODE_PRIVATE);
		// commit writes synchronously, so the new value is stored before the grid is asked to
		// redraw.
		select.edit()
		.putInt("change_skin_talk_bg", position).commit();
		// Makes the grid rebind its cells after the stored choice changes.
		mAdapter.notifyDataSetChanged();
	}
	
}
