/*
 * Shows the current memory's profile from the local database and lets the user change the avatar
 * or open the signature editor. A new avatar comes from the camera or the gallery and is cropped
 * square in place. UpdateHead then uploads it in three steps: a token request, a file upload with
 * that token, and a request that sets the returned key as the picture. After that, the database
 * and the header image are updated. photoPath carries the file through these steps and is also
 * kept in preferences, so a capture survives the activity being rebuilt.
 */
package com.bratalix.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.qiniu.auth.JSONObjectRet;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.data.Memory;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.SysConstants;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.RoundAngleImageView;
import com.bratalix.youmemg.UmengData;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class MyInfoActivity extends BaseActivity {
	/**
	 * Static, so it is shared by every instance of this screen.
	 */
	private static int state = 0;// 请求状态，更新头像时为 HEAD_CHANGE
	private RoundAngleImageView ivHead;
	/**
	 * Reloaded by initData on every resume; the signature row and the avatar reply both read it
	 * later.
	 */
	private Memory m;

	/**
	 * photoPath is the file being edited; photoName is the timestamp name chosen when a source
	 * button is pressed.
	 */
	private String photoPath, photoName;// 图片地址,照片名称
	private static final int HEAD_CHANGE = 0x3e9;// 更改头像

	/**
	 * Request codes that onActivityResult tells apart: camera, gallery and crop.
	 */
	private static final int PHOTO = 100;// 按下照相
	private static final int PHOTO_ALBUM = 101;// 按下相册
	private static final int CUTPHOTO = 102;// 按下裁切
	/**
	 * Snapshot of photoPath taken when an upload starts; the token reply uploads this file.
	 */
	private String photoNextPath;

	/**
	 * Names the server call in flight; UpdateHead switches it between the token call and the
	 * picture call, and both finishListener and getReponseClass branch on it.
	 */
	private String uri = "profile-picture";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfo_layout);
		init();
		MobclickAgent.onEvent(this, "active", UmengData.myInfoStar);
	}

	private void init() {
		// Title colors by skin index 0 to 9; indexes 8 and 9 use drawables instead, so their
		// entries here are never read.
		int[] imgId = { R.color.skin_text1, R.color.skin_text2, R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
				R.color.skin_text6, R.color.skin_text7, R.color.skin_text8, R.color.skin_text9,R.color.skin_text10 };
		int selecte2 = getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);// 0为默认皮肤
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		// 皮肤最后两个单独处理
		if(selecte2 == 9){
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin10", "drawable", getPackageName()));
		}else if(selecte2 == 8){
			rlTitle.setBackgroundResource(getResources().getIdentifier("ic_title_skin9", "drawable", getPackageName()));
		}else{
			rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
		}
		LinearLayout btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
		// Reads the same preference as selecte2 above.
		int skinSelecte = getSharedPreferences("change_skin", MODE_PRIVATE).getInt("change_skin_skin", 0);// 0为默认皮肤
		if (skinSelecte > 0) {
			// The selector name is one above the skin index. For example, skin 2 uses
			// btn_title_right_selector3. Skin 0 keeps the layout's own background.
			btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector" + (skinSelecte + 1), "drawable", getPackageName()));
		}
		// Clicks on the back button, the avatar row and the signature row all reach onClick below.
		btnTitleLeft.setOnClickListener(this);
		TextView tvTitle = (TextView)findViewById(R.id.tvTitleLeft);
		tvTitle.setText(getResources().getString(R.string.user_info));
		// 头像
		RelativeLayout rlInfoHead =  (RelativeLayout) findViewById(R.id.rlInfoHead);
		rlInfoHead.setOnClickListener(this);
		// 个性签名
		RelativeLayout rlInfoSignature = (RelativeLayout) findViewById(R.id.rlInfoSignature);
		rlInfoSignature.setOnClickListener(this);
		// This screen has no right-hand title button.
		findViewById(R.id.btnTitleRight).setVisibility(View.GONE);

		ivHead = (RoundAngleImageView) findViewById(R.id.ivHead);
	}

	@Override
	protected void onResume() {
		// This runs on every resume, so a signature edited in SignatureActivity shows up when the
		// user returns.
		initData();
		// The camera writes to the path saved in preferences by onclickBtn1, so it is read back
		// here in case the activity was rebuilt while the camera was open.
		photoPath = PreManager.instance(mContext).getChangeHeadPath();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MobclickAgent.onEvent(this, "active", UmengData.myInfoEnd);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initData() {
		// Null when no row matches the current memory id, in which case the fields keep their
		// earlier text.
		m = DBAdapter.instance(this).getMemory(PreManager.instance(this).getCurrentMemoryId());
		if (m != null) {
			((TextView) findViewById(R.id.tvInfoName)).setText(m.name);
			// If the value matches none of the three SNSP sexes, the label stays empty.
			String sex = "";
			if (m.sex == SNSP.SNSPSex.kFemale.getNumber()) {
				sex = getString(R.string.sex_fmale);
			} else if (m.sex == SNSP.SNSPSex.kMale.getNumber()) {
				sex = getString(R.string.sex_male);
			} else if (m.sex == SNSP.SNSPSex.kUnknown.getNumber()) {
				sex = getString(R.string.sex_unkown);
			}
			((TextView) findViewById(R.id.tvInfoSex)).setText(sex);
			((TextView) findViewById(R.id.tvInfoStatus)).setText(m.profileTitle);
			((TextView) findViewById(R.id.tvInfoUnit)).setText(m.orgName);
			((TextView) findViewById(R.id.tvInfoSignature)).setText(m.signature);
			// The image is loaded from the stored file key, with a default head chosen by sex to
			// show in its place.
			ivHead.setImageUrl(m.fileKey, Utils.getDefaultHead(mContext, m.sex));
		}
	}

	@Override
	public void onClick(View v) {
		// super.onClick handles the button dialog's ids; the ids of this screen are handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rlInfoHead:
			// The three labels map to onclickBtn1 (camera), onclickBtn2 (gallery) and onclickBtn3
			// (cancel); the third hook is not overridden, so cancel only closes the dialog.
			showBtnDialog(new String[] { getString(R.string.btn_info_photo), getString(R.string.btn_info_photo_album), getString(R.string.btn_cancel) });
			break;
		case R.id.rlInfoSignature:
			Intent it = new Intent(mContext, SignatureActivity.class);
			Log.v("tag", "m==" + m.signature);
			// SignatureActivity receives the current text as the signature extra.
			it.putExtra("signature", m.signature);
			startActivity(it);
			break;
		case R.id.btnTitleLeft:// 返回按钮
			// Hands control to MainActivity.invoke with 3, then closes this screen.
			MainActivity.invoke(this, 3);
			finish();
			break;
		}
	}

	@Override
	public void onclickBtn1() {// 相机
		// A timestamp name gives each capture a distinct file. The path is stored in preferences
		// so that onResume can restore it.
		photoName = System.currentTimeMillis() + ".jpg";
		// Utils.getPhoto with PHOTO returns the path the capture will be written to; the capture
		// result comes back to onActivityResult as PHOTO.
		photoPath = Utils.getPhoto(this, photoName, PHOTO);
		PreManager.instance(mContext).setChangeHeadPath(photoPath);
	}

	@Override
	public void onclickBtn2() {// 相册
		photoName = System.currentTimeMillis() + ".jpg";
		// The gallery pick comes back to onActivityResult under PHOTO_ALBUM.
		Utils.getPhoto(mContext, PHOTO_ALBUM);
	}

	/**
	 * Asks the system crop activity for a 1:1 crop scaled to 512 by 512, with the answer arriving
	 * under CUTPHOTO.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 512);// 图片长宽
		intent.putExtra("outputY", 512);
		intent.putExtra("return-data", false);
		// The output goes to the input uri with return-data off, so the 512x512 square crop
		// replaces the source file in place and the upload reads it from photoPath.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 裁切结果写回原文件
		startActivityForResult(intent, CUTPHOTO);
	}

	/**
	 * Saves a bitmap taken from the data extra to FILE_DIR_ROOT plus photoName and starts the
	 * upload from there; an intent with no extras does nothing.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			FLog.e("MyInfoActivity", "setPicToView");
			Bitmap photo = extras.getParcelable("data");
			photoPath = SysConstants.FILE_DIR_ROOT + photoName;
			try {
				// A failed save is only printed, and the upload still starts from photoPath.
				Utils.saveMyBitmap(photo, photoPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			photoNextPath = photoPath;
			new UpdateHead().start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result skips every branch and goes straight to super.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PHOTO_ALBUM) {
				FLog.e("MyInfoActivity", "requestCode == PHOTO_ALBUM");
				Uri uri = data.getData();
				// Utils.getPath turns the content uri into a file path.
				photoPath = Utils.getPath(this, uri);
				// The crop writes back into this copy, which leaves the gallery original
				// untouched.
				photoPath = copyPic(photoPath);
				if (TextUtils.isEmpty(photoPath)) {
					Toast.makeText(mContext, getString(R.string.head_error), Toast.LENGTH_SHORT).show();
					return;
				}
				PreManager.instance(mContext).setChangeHeadPath(photoPath);
				// The path saved in preferences is the copy's, so after a rebuild onResume
				// restores the copy rather than the gallery file.
				this.startPhotoZoom(Uri.fromFile(new File(photoPath)));
			} else if (requestCode == PHOTO) {
				// photoPath here was set by onclickBtn1 or restored from preferences by onResume.
				if (TextUtils.isEmpty(photoPath)) {
					Toast.makeText(mContext, getString(R.string.head_error), Toast.LENGTH_SHORT).show();
					return;
				}
				this.startPhotoZoom(Uri.fromFile(new File(photoPath)));
			} else if (requestCode == CUTPHOTO) {// 裁切
				FLog.e("MyInfoActivity", "requestCode == CUTPHOTO");
				// A null result intent starts no upload and leaves the saved path in place.
				if (data != null) {
					if(TextUtils.isEmpty(photoPath)){
						Toast.makeText(mContext, getString(R.string.head_error), Toast.LENGTH_SHORT).show();
						return;
					}
					// The upload reads photoNextPath after this method returns, so it gets its own
					// copy of the path.
					photoNextPath = photoPath;
					FLog.e("MyInfoActivity", "before UpdateHead photoNextPath=" + photoNextPath);
					new UpdateHead().start();
					// The saved path is cleared once the upload starts, so a later resume does not
					// reuse it.
					PreManager.instance(mContext).setChangeHeadPath("");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 复制单个文件
	 * 
	 * @param oldPath
	 *            String 原文件路径
	 * @return String 新文件路径
	 */
	private String copyPic(String oldPath) {
		// Copies the file to <external storage>/weijiayuan/AppImages/123 plus the source
		// extension, if it has one, so each copy replaces the previous one. For example,
		// "/sdcard/DCIM/a.png" becomes ".../AppImages/123.png". A missing source or a failed copy
		// returns "".
		String newPath = "";
		// A null oldPath throws at lastIndexOf below and, like any copy error, is caught and gives
		// "".
		try {
			newPath = getStoragePath() + "/AppImages/";
			File file = new File(newPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			// The extension is kept only when the last dot comes after the last slash; for
			// example, "/sdcard/a.b/photo" becomes ".../AppImages/123" with no extension.
			newPath = newPath + "123" + (oldPath.lastIndexOf(".") > oldPath.lastIndexOf("/") ? oldPath.substring(oldPath.lastIndexOf(".")) : "");

			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				// Try-with-resources closes both streams even when a read or write throws; the
				// exception then reaches the outer catch and the result is "".
				try (InputStream inStream = new FileInputStream(oldPath); // 读入原文件
						FileOutputStream fs = new FileOutputStream(newPath)) {
					// Copies in 1024-byte blocks; read returns -1 at end of file, and only the
					// bytes actually read are written.
					byte[] buffer = new byte[1024];
					while ((byteread = inStream.read(buffer)) != -1) {
						bytesum += byteread; // 字节数 文件大小
						fs.write(buffer, 0, byteread);
					}
				}
			} else {
				newPath = "";
			}
		} catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
			newPath = "";
		}
		return newPath;
	}

	public static String getStoragePath() {
		// mkdirs returns false when the folder already exists, and the result is ignored, so the
		// path is returned either way.
		String path = Environment.getExternalStorageDirectory().getPath() + "/weijiayuan";
		File file = new File(path);
		file.mkdirs();
		return path;
	}

	/**
	 * Drives a two-step upload: fetch an upload token, push the file with it, then send the
	 * returned key as the new avatar. The outer field uri records which step is in flight and
	 * decides how each response is parsed and handled.
	 */
	public class UpdateHead implements BrataLixAsyncClient.AsyncTcpListener {

		/**
		 * Taken from the token reply and sent by updateHead as the new picture.
		 */
		private String key;

		public void start() {
			getToken();
		}

		private void getToken() {
			uri = "file-upload-token";
			SNSP.SNSPString.Builder builder = SNSP.SNSPString.newBuilder();
			// Only the file's name, without its folders, is sent with the token request.
			builder.setValue(new File(photoPath).getName());
			// Each request gets a new client with this object as its listener.
			BrataLixAsyncClient client = new BrataLixAsyncClient(mContext, this);
			client.postData(uri, builder.build());
		}

		private void updateHead() {
			// No shown code resets state afterwards.
			state = HEAD_CHANGE;
			uri = "profile-picture";
			SNSP.SNSPString.Builder builder = SNSP.SNSPString.newBuilder();
			builder.setValue(key);
			BrataLixAsyncClient client = new BrataLixAsyncClient(mContext, this);
			client.postData(uri, builder.build());
		}

		@Override
		public void startListener() {
			// Called at the start of both requests; showLoading does nothing if the dialog is
			// already showing.
			showLoading();
		}

		@Override
		public void finishListener(Message response) {
			// A token reply starts the file upload; only after the upload succeeds does updateHead
			// send the second request.
			if (uri.equals("file-upload-token")) {
				SNSP.SNSPFileTokenResult tokenResult = (SNSP.SNSPFileTokenResult) response;
				String token = tokenResult.getToken();
				key = tokenResult.getKey();
				FLog.e("MyInfoActivity", "photoNextPath=" + photoNextPath);
				// The file is uploaded with the token and key from the reply; the result arrives
				// through the JSONObjectRet callbacks, not through this listener.
				IO.putFile(mContext, token, key, Uri.fromFile(new File(photoNextPath)), new PutExtra(), new JSONObjectRet() {
					@Override
					public void onProcess(long current, long total) {
					}

					@Override
					public void onSuccess(JSONObject obj) {
						updateHead();
					}

					@Override
					public void onFailure(Exception ex) {
						// Only the cause is passed on, and failedListener does not read it; any
						// upload failure ends in the same toast.
						failedListener(ex.getCause());
					}
				});
			} else if (state == HEAD_CHANGE) {
				// Closes the loading dialog that has been up since the token request.
				dismissLoading();
				SNSP.SNSPSimpleUser user = (SNSP.SNSPSimpleUser) response;
				// The same avatar key is written through both adapter methods before the image
				// view is refreshed.
				DBAdapter.instance(mContext).updateLoginUserPicture(PreManager.instance(mContext).getCurrentMemoryId(), user.getAvatarFileKey());
				DBAdapter.instance(mContext).updateMemoryPicture(PreManager.instance(mContext).getCurrentMemoryId(), user.getAvatarFileKey());
				FLog.e("MyInfoActivity", "getFileUri=" + user.getMiniAvatarUrl());
				ivHead.setImageUrl(user.getAvatarFileKey(), Utils.getDefaultHead(mContext, m.sex));
			}
		}

		@Override
		public void failedListener(Throwable error) {
			// Also reached when the token request or the picture request fails, not only the
			// upload.
			dismissLoading();
			Toast.makeText(mContext, getString(R.string.head_error), Toast.LENGTH_SHORT).show();
		}

		@Override
		public <T extends Message> Message getReponseClass() {
			// The expected response type follows the step: a token result while uri is
			// "file-upload-token", a user once state is 1001, otherwise null.
			return uri.equals("file-upload-token") ? SNSP.SNSPFileTokenResult.getDefaultInstance() : state == HEAD_CHANGE ? SNSP.SNSPSimpleUser.getDefaultInstance() : null;
		}
	}
}
