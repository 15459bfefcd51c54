/*
 * Shows the add-contact entry screen: a skin-tinted title bar, one row filled with a search icon
 * and search label, and a back button. Tapping the row opens SearchNameActivity, while back calls
 * MainActivity.invoke with 1 and then closes this screen.
 */
package com.bratalix.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;

public class AddContactActivity extends Activity implements View.OnClickListener {

	private TextView tvTitle;
	private TextView tvUser;
    private ImageView ivHead;
    private LinearLayout btnTitleLeft;
    private RelativeLayout rlcontent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact_layout);
		init();
	}

	private void init() {
		
		// Same skin scheme as the other screens: indexes 9 and 8 pick title drawables, and 0..7
		// pick a colour from this ten-entry array.
		int[] imgId={R.color.skin_text1,R.color.skin_text2,R.color.skin_text3,R.color.skin_text4,R.color.skin_text5,R.color.skin_text6,R.color.skin_text7,R.color.skin_text8,
				R.color.skin_text9,R.color.skin_text10};
        SharedPreferences skin = getSharedPreferences("change_skin", MODE_PRIVATE);
        int selecte2 = skin.getInt("change_skin_skin", 0);
        RelativeLayout rlTitle = (RelativeLayout)findViewById(R.id.rlTitle);
        if(selecte2==9){
        	rlTitle.setBackgroundResource(getResources().getIdentifier(
    				"ic_title_skin10", "drawable", getPackageName()));
        }else if(selecte2 == 8){
        	rlTitle.setBackgroundResource(getResources().getIdentifier(
    				"ic_title_skin9", "drawable", getPackageName()));
        }else {
         	rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
        }
		
		// The counter views in this layout are hidden; initData fills in only the title, label and
		// icon.
		findViewById(R.id.tvLeftC).setVisibility(View.GONE);
		findViewById(R.id.tvCount).setVisibility(View.GONE);
		findViewById(R.id.tvRightC).setVisibility(View.GONE);
		tvTitle = (TextView)findViewById(R.id.tvTitleLeft);
		tvUser = (TextView) findViewById(R.id.tvUser);
		ivHead = (ImageView) findViewById(R.id.ivHead);
		btnTitleLeft = (LinearLayout)findViewById(R.id.btnTitleLeft);
        // Reads the same preference as selecte2; above 0 the back button uses the one-based
        // selector drawable, so skin 2 gives btn_title_right_selector3.
        int selecte = getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
        if(selecte>0){
        	btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector"+(selecte+1), "drawable", getPackageName()));
        }
        btnTitleLeft.setOnClickListener(this);
		
        rlcontent = (RelativeLayout) findViewById(R.id.rlcontent);
        rlcontent.setOnClickListener(this);
        
		findViewById(R.id.btnTitleRight).setVisibility(View.GONE);
		
        // Called after the fields above are bound, since initData writes into tvTitle, tvUser and
        // ivHead.
        initData();
	}
	
	private void initData() {
		tvTitle.setText(getResources().getString(R.string.add_contact));
		tvUser.setText(getResources().getString(R.string.search_name));
		ivHead.setImageResource(R.drawable.search_icon);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlcontent:
			startActivity(new Intent(AddContactActivity.this,SearchNameActivity.class));
			break;
		case R.id.btnTitleLeft:
			// Back does not only close this screen: it opens MainActivity with 1 and then
			// finishes.
			MainActivity.invoke(this,1);
			finish();
			break;
		}
	}
}
