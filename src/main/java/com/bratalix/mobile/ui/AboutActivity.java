/*
 * Shows the about screen: a title bar tinted from the stored skin index, the installed version
 * name, and a button that checks for an app update. Pressing that button runs UpdateTask, which
 * shows a blocking progress dialog, calls mAppUpdate.appUpdate off the UI thread and stores the
 * result in the shared updateInfo field. When the task finishes, a toast reports a failed or
 * unneeded check; otherwise showUpdateDialog offers the update. The dialog's confirm button
 * downloads through the same AppUpdate and installs the file when one is returned. The dialog
 * reads updateInfo, so it is only reached after the task has filled that field.
 */
package com.bratalix.mobile.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.BratalixApp;
import com.bratalix.mobile.util.AppUpdate;
import com.bratalix.mobile.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class AboutActivity extends BaseActivity {

	/**
	 * Created once in onCreate and used both for the background check and for the download started
	 * from the dialog.
	 */
	AppUpdate mAppUpdate;
	/**
	 * Written by UpdateTask.doInBackground and read on the UI thread in onPostExecute and in the
	 * dialog; a null result is shown as a failure toast.
	 */
	AppUpdate.UpdateInfo updateInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.about_layout);
		
		mAppUpdate = new AppUpdate(this);
		
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initUpdateBtn();
	}
	
	private void initUpdateBtn() {
    }
	
	private void initViews() {
		// Title colours indexed by the stored skin number, so that number must lie in 0..9;
		// indexes 8 and 9 use drawables below, so only 0..7 read this array.
		int[] imgId={R.color.skin_text1,R.color.skin_text2,R.color.skin_text3,R.color.skin_text4,R.color.skin_text5,R.color.skin_text6,R.color.skin_text7,R.color.skin_text8,
				R.color.skin_text9,R.color.skin_text10};
		SharedPreferences skin = getSharedPreferences("change_skin", MODE_PRIVATE);
		int selecte2 = skin.getInt("change_skin_skin", 0);
		RelativeLayout rlTitle = (RelativeLayout)findViewById(R.id.rlTitle);
		// Example: skin 9 loads the ic_title_skin10 drawable, while skin 3 paints the colour
		// R.color.skin_text4.
		if(selecte2==9){
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin10", "drawable", getPackageName()));
		}else if(selecte2 == 8){
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin9", "drawable", getPackageName()));
		}else {
			rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
		}
        
        TextView tvTitle = (TextView)findViewById(R.id.tvTitleLeft);
        tvTitle.setText(getString(R.string.about));
        
        LinearLayout btnTitleLeft = (LinearLayout)findViewById(R.id.btnTitleLeft);
        // Skin 0 keeps the layout's own back button background; skin 3 looks up
        // btn_title_right_selector4, because the drawable names are one-based.
        if(selecte2>0){
        	btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector"+(selecte2+1), "drawable", getPackageName()));
        }
        btnTitleLeft.setOnClickListener(this);
        
        Button btnTitleRight = (Button)findViewById(R.id.btnTitleRight);
        btnTitleRight.setVisibility(View.GONE);
        
        
        TextView version = (TextView)findViewById(R.id.versionTV);        
        String versionName = getString(R.string.version, getVersionName(this));
        // When the host contains "test", the label switches to the version_test string with the
        // same version name.
        if(Utils.getHost(BratalixApp.getInstance()).contains("test")) {
        	versionName  = getString(R.string.version_test, getVersionName(this));
        } 
        version.setText(versionName);
        
        Button update = (Button)findViewById(R.id.updateBtn);
        update.setOnClickListener(this);
        
    }

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
		case R.id.btnTitleLeft:
			finish();
			break;
		case R.id.updateBtn:
			// A new task is created on each press, since an AsyncTask instance can execute only
			// once.
			new UpdateTask().execute();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads versionName of this app's own package; if the lookup throws, the method returns the
	 * empty string it started with.
	 */
	private String getVersionName(Context context){
		PackageManager manager = context.getPackageManager();
		String s = "";
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			s = info.versionName;
		}catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}
	
	class UpdateTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background call; the dialog is non-cancelable, so
			// it stays until onPostExecute dismisses it.
			customProgressDialog.setMessage(getString(R.string.check_update_loading));
            customProgressDialog.setCancelable(false);
            showLoading();
		}
		
		@Override
		protected void onPostExecute(Void params) {
			dismissLoading();
			
			// Three outcomes: no result, a result saying no update is needed, or an update to
			// offer.
			if(updateInfo == null) {
				Toast.makeText(mContext, "网络连接失败，请稍后重试", Toast.LENGTH_LONG).show();
			} else if(!updateInfo.isUpdate){
        		Toast.makeText(mContext, "已是最新版本，无需更新。", Toast.LENGTH_LONG).show();
        	} else {
        		showUpdateDialog(mContext, updateInfo.updateMsg, updateInfo.showMsg);
        	}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The check runs on the worker thread, and the result is passed through the field
			// rather than the return value, which is why the task's result type is Void.
			updateInfo = mAppUpdate.appUpdate(mContext);
			return null;
		}
		
	}
	
	private void showUpdateDialog(Context context,String title,String description) {
	   	AlertDialog.Builder dialog = null;
	   	// The themed Builder constructor exists from API 11, so older devices get the default
	   	// theme.
	   	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	   		dialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
	   	} else {
	   		dialog = new AlertDialog.Builder(this);	   		
	   	}
	   	
	   	dialog.setTitle(title);  
        dialog.setIcon(R.drawable.logo);
        // Turns each two-character backslash-n sequence in the server text into a real line break,
        // so one such sequence between two phrases shows them on two lines.
        dialog.setMessage(description.replace("\\n", "\n"));
        dialog.setCancelable(true);
        // A mandatory update gets no cancel button, leaving only the confirm choice.
        if(updateInfo.mustUpdate == false) {
        	dialog.setNegativeButton(context.getString(R.string.update_cancel),
            		new DialogInterface.OnClickListener() {
        			
            		@Override
    				public void onClick(DialogInterface dialog, int which) {
            		}
            		});
        }
        dialog.setPositiveButton(context.getString(R.string.update_true),
        		new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						try {
							File f = mAppUpdate.download(updateInfo);
							// No file, or a file that does not exist yet, means the download has
							// only been started and the user is told so; an existing file goes to
							// AppUpdate.setupApk.
							if(f == null || !f.exists()){
								Toast.makeText(mContext, "新版本下载已开始...", Toast.LENGTH_LONG).show();
							} else {
								AppUpdate.setupApk(mContext, f);
							}	
							initUpdateBtn();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							Toast.makeText(mContext, "下载失败，请稍候重试", Toast.LENGTH_LONG).show();
						}
					}
					
				});
   	        
        AlertDialog mDialog = dialog.create();
        mDialog.show();
    }
	
}
