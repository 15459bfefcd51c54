/*
 * Appearance settings hub: one row opens the skin picker, another opens the talk-background
 * picker, and the back button closes the screen. initViews sets the title, listeners and rlTitle
 * during onCreate. onResume reapplies the saved skin to the title bar and back button each time
 * the screen comes back. A skin chosen in ChangeSkinSelectActivity therefore shows as soon as the
 * user returns here. onResume relies on rlTitle having been set by initViews first.
 */
package com.bratalix.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.util.AppUpdate;

public class ChangeSkinActivity extends BaseActivity {
    // 保存版本号和下载地址的地方
    private AppUpdate.UpdateInfo updateInfo;
    private RelativeLayout rlTitle;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.change_skin_layout);

	initViews();
    }
    
    @Override
    protected void onResume () {
    	super.onResume();
    	// 设置皮肤
		int[] imgId = { R.color.skin_text1, R.color.skin_text2,
				R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
				R.color.skin_text6, R.color.skin_text7, R.color.skin_text8, R.color.skin_text9, R.color.skin_text10};
		SharedPreferences select = this.getSharedPreferences("change_skin",
				Context.MODE_PRIVATE);
		int selecte2 = select.getInt("change_skin_skin", 0);
		
		// Skins 9 and 8 use title drawables named one number higher, and any other index picks its
		// color from imgId, so a stored 5 gives skin_text6.
		if(selecte2==9){
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin10", "drawable", getPackageName()));
		}else if (selecte2==8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin9", "drawable", getPackageName()));
		}else{
			rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
		}
		LinearLayout btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
		rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);

		SharedPreferences skinSelecte = this.getSharedPreferences(
				"change_skin", Context.MODE_PRIVATE);
		int selecte = skinSelecte.getInt("change_skin_skin", 0);
		// Unlike initViews, this starts from the base selector, so a return to skin 0 replaces a
		// numbered selector with the default. Skin 4, for example, loads
		// "btn_title_right_selector5".
		int drawable = R.drawable.btn_title_right_selector;
		if (selecte > 0)
			drawable = getResources().getIdentifier(
					"btn_title_right_selector" + (selecte + 1), "drawable",
					getPackageName());
		btnTitleLeft.setBackgroundResource(drawable);
    }

    private void initViews() {
    	TextView tvTitle = (TextView) this.findViewById(R.id.tvTitleLeft);
		tvTitle.setText(getString(R.string.change_skin));
		
		
		LinearLayout btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
		rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		SharedPreferences select = this.getSharedPreferences("change_skin", Context.MODE_PRIVATE);
		int selecte = select.getInt("change_skin_skin", 0);
		if (selecte > 0)
			btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector" + (selecte + 1), "drawable", getPackageName()));
		// Back-button clicks reach onClick below, which also handles the two picker rows.
		btnTitleLeft.setOnClickListener(this);
		findViewById(R.id.btnTitleRight).setVisibility(View.GONE);
		
		// 改变主题
		RelativeLayout change_skin = (RelativeLayout) findViewById(R.id.change_skin);
		change_skin.setOnClickListener(this);
		
		// 改变对话背景
		RelativeLayout change_bg = (RelativeLayout) findViewById(R.id.change_bg);
		change_bg.setOnClickListener(this);
	}

    @Override
    public void onClick(View v) {
	super.onClick(v);
	switch (v.getId()) {
	case R.id.change_skin:
		// Both pickers are started without waiting for a result, and their choices come back only
		// through the shared preferences that onResume rereads.
		Intent i1 = new Intent(this, ChangeSkinSelectActivity.class);
		startActivity(i1);
		break;
	case R.id.change_bg:
		Intent i2 = new Intent(this, ChangeBagActivity.class);
		startActivity(i2);
	    break;
	case R.id.btnTitleLeft:
		this.finish();
		break;
	}
    }

}
