/*
 * Shows a grid of ten skin thumbnails. Tapping one saves its position as "change_skin_skin" in the
 * "change_skin" preferences, which the other screens read to style their title bars. After each
 * tap, the grid is redrawn and updateTitle restyles this screen's title bar and back button at
 * once. onResume repeats the title-bar step when the screen comes back. Umeng events mark a start
 * in onCreate and an end in onDestroy, with onResume and onPause paired for duration tracking.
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
import com.bratalix.mobile.adapter.ChangeSkinAdapter;
import com.bratalix.youmemg.UmengData;
import com.umeng.analytics.MobclickAgent;

public class ChangeSkinSelectActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * There are ten entries, so a saved position runs from 0 to 9. That matches the mapping used
	 * below: 8 and 9 use drawables, and 0 to 7 use the color table.
	 */
	private int[] imgId = { R.drawable.ic_skin_selecte1,
			R.drawable.ic_skin_selecte2, R.drawable.ic_skin_selecte3,
			R.drawable.ic_skin_selecte4, R.drawable.ic_skin_selecte5,
			R.drawable.ic_skin_selecte6, R.drawable.ic_skin_selecte7,
			R.drawable.ic_skin_selecte8, R.drawable.ic_skin_selecte9,
			R.drawable.ic_skin_selecte10 };
	private ChangeSkinAdapter mAdapter;
	private RelativeLayout rlTitle;
	/**
	 * Set in onCreate and looked up again in updateTitle before its background changes.
	 */
	LinearLayout btnTitleLeft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_bg_list);

		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitleLeft);
		tvTitle.setText(getString(R.string.change_skin_text));

		btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
		SharedPreferences select = this.getSharedPreferences("change_skin",
				Context.MODE_PRIVATE);
		int selecte = select.getInt("change_skin_skin", 0);
		if (selecte > 0)
			btnTitleLeft.setBackgroundResource(getResources().getIdentifier(
					"btn_title_right_selector" + (selecte + 1), "drawable",
					getPackageName()));
		btnTitleLeft.setOnClickListener(this);

		GridView gridView = (GridView) findViewById(R.id.grid_view);
		rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		mAdapter = new ChangeSkinAdapter(this, imgId);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
		MobclickAgent.onEvent(this, "active", UmengData.changeSkinStar);// 统计 开始
	}

	/**
	 * Reads the just-saved index back and applies it to both title controls. For example, tapping
	 * the fourth cell saves 3, which gives title color skin_text4 and button
	 * "btn_title_right_selector4". Tapping the first cell saves 0, which gives skin_text1 and the
	 * base btn_title_right_selector.
	 */
	private void updateTitle() {
		int[] imgId = { R.color.skin_text1, R.color.skin_text2,
				R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
				R.color.skin_text6, R.color.skin_text7, R.color.skin_text8, R.color.skin_text9, R.color.skin_text10 };
		SharedPreferences select = this.getSharedPreferences("change_skin",
				Context.MODE_PRIVATE);
		int selecte2 = select.getInt("change_skin_skin", 0);
		if (selecte2 == 9) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin10", "drawable", getPackageName()));
		} else if (selecte2 == 8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin9", "drawable", getPackageName()));
		} else {
			rlTitle.setBackgroundColor(getResources()
					.getColor(imgId[selecte2]));
		}
		btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);

		SharedPreferences skinSelecte = this.getSharedPreferences(
				"change_skin", Context.MODE_PRIVATE);
		int selecte = skinSelecte.getInt("change_skin_skin", 0);
		// Starting from the base selector lets a switch back to skin 0 replace a numbered selector
		// set earlier.
		int drawable = R.drawable.btn_title_right_selector;
		if (selecte > 0)
			drawable = getResources().getIdentifier(
					"btn_title_right_selector" + (selecte + 1), "drawable",
					getPackageName());
		btnTitleLeft.setBackgroundResource(drawable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		int[] imgId = { R.color.skin_text1, R.color.skin_text2,
				R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
				R.color.skin_text6, R.color.skin_text7, R.color.skin_text8, R.color.skin_text9, R.color.skin_text10 };
		SharedPreferences select = this.getSharedPreferences("change_skin",
				Context.MODE_PRIVATE);
		int selecte2 = select.getInt("change_skin_skin", 0);
		// Same mapping as updateTitle, minus the back button, which onCreate and updateTitle
		// already style.
		if (selecte2 == 9) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin10", "drawable", getPackageName()));
		} else if (selecte2 == 8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin9", "drawable", getPackageName()));
		} else {
			rlTitle.setBackgroundColor(getResources()
					.getColor(imgId[selecte2]));
		}
		MobclickAgent.onResume(this);// umeng时长统计
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);// umeng时长统计
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MobclickAgent.onEvent(this, "active", UmengData.changeSkinEnd);// 统计 结束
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
		SharedPreferences select = this.getSharedPreferences("change_skin",
				Context.MODE_PRIVATE);
		// commit is synchronous, so the read inside updateTitle that follows already sees this
		// position.
		select.edit().putInt("change_skin_skin", position).commit();
		mAdapter.notifyDataSetChanged();
		// The order is: save the position, redraw the grid, then restyle this screen, so both the
		// grid and the title reflect the new choice.
		updateTitle();
	}
}
