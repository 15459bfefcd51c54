/*
 * Lets the user pick a photo from the album and hands its file path back to the screen that
 * started this one. init styles the back button from the saved skin, hides the controls this
 * layout does not use, and wires the album row. A tap on that row calls Utils.getPhoto with
 * PHOTO_ALBUM. When onActivityResult gets RESULT_OK for that code, it puts the path from
 * Utils.getPath into the returned intent under "photo" and closes.
 */
package com.bratalix.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.util.Utils;

public class ChangeBgActivity extends BaseActivity{
	
	/**
	 * This request code is passed to Utils.getPhoto and matched again in onActivityResult.
	 */
	private static final int PHOTO_ALBUM = 107;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.change_bg_layout);
		
		init();
	}
	
	private void init(){
		LinearLayout btnTitleLeft = (LinearLayout)findViewById(R.id.btnTitleLeft);
		SharedPreferences select = this
				.getSharedPreferences("change_skin", Context.MODE_PRIVATE);
		int selecte = select.getInt("change_skin_skin", 0);
		// Skin 0 keeps the default background, and skin n loads "btn_title_right_selector"
		// followed by n+1.
		if (selecte > 0)
			btnTitleLeft.setBackgroundResource(getResources().getIdentifier(
					"btn_title_right_selector" + (selecte + 1), "drawable",
					getPackageName()));
		btnTitleLeft.setOnClickListener(this);
		findViewById(R.id.btnTitleRight).setVisibility(View.GONE);
		
		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitleLeft);
		tvTitle.setText(getResources().getString(R.string.btn_change_bg));
		
		
		findViewById(R.id.rlAlbum).setOnClickListener(this);
		
		findViewById(R.id.tvLeftC).setVisibility(View.GONE);
		findViewById(R.id.tvRightC).setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.tvUser)).setText(getString(R.string.select_photo_album));
	}

	@Override
	public void onClick(View arg0) {
		
		switch (arg0.getId()) {
		case R.id.rlAlbum:
			Utils.getPhoto(mContext, PHOTO_ALBUM);
			break;
		case R.id.btnTitleLeft:
			finish();
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The returned intent is only read when the result is RESULT_OK, so a cancelled pick
		// closes nothing and sends nothing back.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case PHOTO_ALBUM:
				Uri uri = data.getData();
				data.putExtra("photo",Utils.getPath(mContext,uri));
				// The code passed back is the request code, 107, not RESULT_OK, so the caller sees
				// 107 as its result code and the path in the "photo" extra.
				setResult(requestCode, data);
				finish();
				break;
			}
		}
	}

}
