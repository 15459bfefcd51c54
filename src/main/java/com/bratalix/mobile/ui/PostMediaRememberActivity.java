/*
 * Posts a remember with text and pictures in two network rounds. The grid starts with the picture
 * passed in the intent, and tapping the cell after the last picture offers camera or album, whose
 * result onActivityResult appends. Sending first asks "file-upload-token-list" for one token per
 * picture. put then uploads each picture with its token, and uploading counts down until the last
 * report triggers initdata, which sends "post-add" with the keys that succeeded. The uri field
 * tells finishListener and getReponseClass which of the two responses is arriving, so it must be
 * set before each request.
 */
package com.bratalix.mobile.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.Message;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.PhotoAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.Utils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PostMediaRememberActivity extends BaseActivity implements AdapterView.OnItemClickListener, BrataLixAsyncClient.AsyncTcpListener {

	private EditText etContent;
	/**
	 * Request codes passed to the picker; they double as values of state.
	 */
	private static final int PHOTO = 104;
	private static final int PHOTOSELECT = 105;
	private GridView gvPost;
	/**
	 * The picker step under way: PHOTO once the add cell is tapped, PHOTOSELECT once the album is
	 * chosen. onActivityResult reads it to know where the result came from.
	 */
	private int state;
	private List<String> photos;
	private PhotoAdapter adapter;
	/**
	 * Path given to the camera for the next shot; it joins photos only when the camera returns
	 * RESULT_OK.
	 */
	private String photo;
	/** The pictures' upload keys by their place in photos; null where a picture has none. */
	private String[] keys;
	/** Pictures whose upload has not yet reported; the post goes out when none is left. */
	private int uploading;
	/** The request under way, as the notice screen marks it: the token list or the post. */
	private String uri = "post-add";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_media_remember_layout);
		init();
	}
	
	private void init(){
		int[] imgId= new int[]{R.color.skin_text1,R.color.skin_text2, R.color.skin_text3, R.color.skin_text4, R.color.skin_text5, 
				R.color.skin_text6,R.color.skin_text7, R.color.skin_text8, R.color.skin_text9, R.color.skin_text10};		
		int selecte2=getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
		RelativeLayout rlTitle=(RelativeLayout)findViewById(R.id.rlTitle);
		if(selecte2 == 9)
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin10", "drawable", getPackageName()));
		else if(selecte2 == 8)
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin9", "drawable", getPackageName()));
		else
			rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
		LinearLayout btnTitleLeft=(LinearLayout)findViewById(R.id.btnTitleLeft);
		int skinSelecte=getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);
		if(skinSelecte > 0)
		btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector"+(skinSelecte+1), "drawable", getPackageName()));
		btnTitleLeft.setOnClickListener(this);
		Button btnTitleRight=(Button)findViewById(R.id.btnTitleRight);
		btnTitleRight.setOnClickListener(this);
		btnTitleRight.setText(getResources().getString(R.string.btn_send));
		btnTitleRight.setBackgroundResource(R.drawable.btn_search_selector);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
		etContent = (EditText) findViewById(R.id.etContent);
		tvTitle.setText(getResources().getString(R.string.send_remember));
		gvPost=(GridView)findViewById(R.id.gvPost);
		gvPost.setOnItemClickListener(this);
		photos = new ArrayList<String>();
		// The first picture comes from the "photo" extra, or else from "uri". If both are missing
		// a null entry is kept, which upload sends as an empty name and put skips.
		String photo=getIntent().getStringExtra("photo");
		if(photo == null)
			photo = getIntent().getStringExtra("uri");
		photos.add(photo);
		adapter=new PhotoAdapter(mContext, photos);
		gvPost.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch (arg0.getId()) {
		case R.id.btnTitleRight:
			if(etContent.getText().toString().length() < 1){
				Toast.makeText(mContext, getString(R.string.post_null), Toast.LENGTH_SHORT).show();
				return;
			}
			upload();
			break;
		case R.id.btnTitleLeft:
			finish();
		break;
		default:
			break;
		}
	}
	
	/** Asks for an upload token per picture, as notices do; the post follows the uploads. */
	private void upload(){
		// keys is sized to photos so that place i lines up across photos, the token list and put's
		// index.
		keys = new String[photos.size()];
		// Set before the request so that the response is parsed and handled as a token list.
		uri = "file-upload-token-list";
		SNSP.SNSPStringList.Builder builder = SNSP.SNSPStringList.newBuilder();
		// Only the file name goes to the server, not the path: "/sdcard/a/b.jpg" is sent as
		// "b.jpg".
		for(String p : photos)
			builder.addValues(p == null ? "" : new File(p).getName());
		new BrataLixAsyncClient(this, this).postData(uri, builder.build());
	}

	/** Uploads the picture at place i; a failed upload leaves it out of the post. */
	private void put(final int i, String path, final SNSP.SNSPFileTokenResult token){
		if(path == null){
			uploaded();
			return;
		}
		// The picture goes through Utils.putNetPicFile and is sent as a file Uri; on success the
		// token's key becomes the key for that place.
		IO.putFile(mContext, token.getToken(), token.getKey(), Uri.fromFile(Utils.putNetPicFile(mContext, path)), new PutExtra(), new JSONObjectRet() {
			@Override
			public void onProcess(long current, long total) {
			}

			@Override
			public void onSuccess(JSONObject obj) {
				keys[i] = token.getKey();
				uploaded();
			}

			@Override
			public void onFailure(Exception ex) {
				uploaded();
			}
		});
	}

	/**
	 * Every picture reports exactly once, whether it succeeds, fails or has no path, so the count
	 * reaches zero only after the last report. With three photos, the third report takes it from 1
	 * to 0 and sends the post.
	 */
	private void uploaded(){
		if(--uploading == 0)
			initdata();
	}

	private void initdata(){
		// Switching back before sending makes the post-add response take the success branch of
		// finishListener.
		uri = "post-add";
		SNSP.SNSPPost.Builder builder = SNSP.SNSPPost.newBuilder();
		// The post is marked as an image message; the typed text goes into content and each
		// uploaded picture into a multimedia.
		builder.setMaterialType(SNSP.SNSPMaterialType.kImageMessage);
		for(int i = 0; i < photos.size(); i++) {
			if(keys[i] != null)
				builder.addMultimedias(SNSP.SNSPMultimedia.newBuilder().setMaterialType(SNSP.SNSPMaterialType.kImageMessage).setFileKeyOrUrl(keys[i]));
		}
		builder.setContent(etContent.getText().toString());
		BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
		client.postData("post-add", builder.build());
	}
	@Override
	public void startListener() {
		
	}

	@Override
	public void finishListener(Message response) {
		// Tokens are read by place, so the response must hold at least as many values as there are
		// photos, in the order the names were sent.
		if(uri.equals("file-upload-token-list")){
			SNSP.SNSPFileTokenResultList tokens = (SNSP.SNSPFileTokenResultList) response;
			// The counter is set before any put starts, because a null path calls uploaded at once
			// and must count down from the full total.
			uploading = photos.size();
			for(int i = 0; i < photos.size(); i++)
				put(i, photos.get(i), tokens.getValues(i));
			return;
		}
		Toast.makeText(this, R.string.post_success_msg, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void failedListener(Throwable error) {
		// A failure of either request only shows a toast; the screen and its pictures stay as they
		// are.
		Toast.makeText(this, R.string.post_failed_msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(photos == null)
			photos = new ArrayList<String>();
		// The add cell sits after the last picture, so its position equals photos.size(); taps on
		// pictures do nothing.
		if(position == photos.size()){
			showBtnDialog(new String[]{getString(R.string.btn_info_photo),getString(R.string.btn_info_photo_album),getString(R.string.btn_cancel)});
			state = PHOTO;
		}
	}
	@Override
	public void onclickBtn1() {
		switch (state) {
		case PHOTO:
			// The camera writes to a file named from the current time, and the returned path is
			// kept in photo until the result arrives.
			photo = Utils.getPhoto(this, System.currentTimeMillis() + "",PHOTO);
			break;
		}
		
	}
	@Override
	public void onclickBtn2() {
		switch (state) {
		case PHOTO:
			// Moving to PHOTOSELECT makes onActivityResult read the picked content Uri instead of
			// the camera path.
			state = PHOTOSELECT;
			Utils.getPhoto(mContext, PHOTOSELECT);
			break;
		}
		
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// On any result other than OK nothing is added, but the adapter is still refreshed with
    	// the same list.
    	if(resultCode == RESULT_OK){
    		if(state == PHOTOSELECT){
    			Uri uri = data.getData();
    			photos.add(Utils.getPath(this, uri));
    		}else if(state==PHOTO)
    			photos.add(photo);
    	}

    		adapter.setPhotos(photos);
    		adapter.notifyDataSetChanged();
    	super.onActivityResult(requestCode, resultCode, data);
    }
	@Override
	public <T extends Message> Message getReponseClass() {
		// Must agree with uri: a token list while tokens are awaited, otherwise a plain
		// SNSPMessage.
		return uri.equals("file-upload-token-list") ? SNSP.SNSPFileTokenResultList.getDefaultInstance() : SNSP.SNSPMessage.getDefaultInstance();
	}
}
