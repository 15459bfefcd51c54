/*
 * Lists the user's favorites and opens one in DetailsActivity when it is tapped. onCreate applies
 * the saved skin, wires the list to a FavoriteAdapter, then sends a "favorites" request through
 * BrataLixAsyncClient. The SNSPFavorites reply is kept in favorites and handed to the adapter. A
 * tap passes the whole favorites message plus the tapped position with style 1000, which
 * DetailsActivity uses to pick the post at that position.
 */
package com.bratalix.mobile.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.FavoriteAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.client.BrataLixAsyncClient.AsyncTcpListener;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPFavorites;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPMotionEvent;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPTimeline;

public class FavoriteActivity extends BaseActivity implements OnItemClickListener,AsyncTcpListener {
	private ListView lvFavorite;
	private FavoriteAdapter adapter;
	/**
	 * The latest reply; it stays null until the first response arrives.
	 */
	private SNSPFavorites favorites;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_layout);
		init();
		initdata();

	}
	private void init(){
		// Skin handling matches the details screen: skins 0 to 7 color the title from this array,
		// and skins 8 and 9 use title drawables.
		int[] imgId = {R.color.skin_text1, R.color.skin_text2, R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
                R.color.skin_text6, R.color.skin_text7, R.color.skin_text8,R.color.skin_text9,R.color.skin_text10};
		SharedPreferences preferences2 = getSharedPreferences("change_skin", MODE_PRIVATE);
		int selecte2 = preferences2.getInt("change_skin_skin",0);
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		if (selecte2 == 9){
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin10","drawable", getPackageName()));
		}else if (selecte2 == 8){
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin9","drawable", getPackageName()));
		}else{
			rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
		}
		LinearLayout btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
		SharedPreferences preferences = getSharedPreferences("change_skin", MODE_PRIVATE);
		int skinSelecte = preferences.getInt("change_skin_skin", 0);
		// Skins above 0 replace the back button's background with the selector numbered one
		// higher; skin 0 keeps the layout's background.
		if (skinSelecte > 0) {
			btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector" + (skinSelecte + 1), "drawable", getPackageName()));
		}
		btnTitleLeft.setOnClickListener(this);
		findViewById(R.id.btnTitleRight).setVisibility(View.GONE);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
		tvTitle.setText(getResources().getString(R.string.my_favorite));

		lvFavorite = (ListView) findViewById(R.id.lvFavorite);
		adapter = new FavoriteAdapter(mContext);
		lvFavorite.setAdapter(adapter);
		lvFavorite.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.btnTitleLeft:
			// 页面跳转
			MainActivity.invoke(this,2);
			finish();
			break;
		default:
			break;
		}
	}
	private void initdata(){
    	// Requests the favorites list with timeline 1 and the kHead motion event.
    	SNSPTimeline.Builder builder = SNSPTimeline.newBuilder();
    	builder.setTimeline(1);
    	builder.setMotionEvent(SNSPMotionEvent.kHead);
        BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
        client.postData("favorites", builder.build());
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent it = new Intent(mContext, DetailsActivity.class);
		// The list position is passed unchanged, so it has to equal the favorite's index in
		// favorites for DetailsActivity to show the right post.
		it.putExtra("style", 1000);
		it.putExtra("favorites",favorites);
		it.putExtra("position", position);
		startActivity(it);
		
	}
	@Override
	public void startListener() {
		
	}
	@Override
	public void finishListener(Message response) {
		// Each reply replaces any earlier list. The adapter is updated only if init has already
		// created it.
		favorites = (SNSPFavorites)response;
		if(adapter!=null){
			adapter.setFavorites(favorites);
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * A failure shows the network message, and the list keeps its previous contents.
	 */
	@Override
	public void failedListener(Throwable error) {
		Toast.makeText(this, R.string.net_slowly, Toast.LENGTH_SHORT).show();
	}
	@Override
	public <T extends Message> Message getReponseClass() {
		// Supplies SNSPFavorites as the response prototype, matching the cast in finishListener.
		return SNSPFavorites.getDefaultInstance();
	}

}
