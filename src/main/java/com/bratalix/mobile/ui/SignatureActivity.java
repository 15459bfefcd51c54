/*
 * Edits the user's signature. The screen shows the text passed in the signature extra, sends the
 * edited text to the server when the finish button is pressed, and on success saves it locally and
 * closes. init applies the saved skin to the title bar and back button before filling the field.
 * The async client calls startListener first, then finishListener or failedListener; only the
 * success path touches the database.
 */
package com.bratalix.mobile.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.snsp.protocol.SNSP;
import com.bratalix.mobile.util.PreManager;

/**
 * Implements AsyncTcpListener so BrataLixAsyncClient can report request start, success and failure
 * to this screen.
 */
public class SignatureActivity extends BaseActivity implements BrataLixAsyncClient.AsyncTcpListener{

    /**
     * Its text is both sent to the server and written to the database on success.
     */
    private EditText etSignatrue;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_layout);
        init();
    }
    
    private void init(){
    	
        	// Same skin mapping as the other title bars; for example, a saved 0 gives the colour
        	// skin_text1.
        	int[] imgId={R.color.skin_text1,R.color.skin_text2,R.color.skin_text3,R.color.skin_text4,R.color.skin_text5,
                    R.color.skin_text6,R.color.skin_text7,R.color.skin_text8,R.color.skin_text9,R.color.skin_text10 };
            int selecte2 = getSharedPreferences("change_skin", Context.MODE_PRIVATE).getInt("change_skin_skin",0);
            RelativeLayout rlTitle=(RelativeLayout) findViewById(R.id.rlTitle);
            if(selecte2==9){
            rlTitle.setBackgroundResource(this.getResources().getIdentifier("ic_title_skin10", "drawable", this.getPackageName()));
            }else if(selecte2==8){
            rlTitle.setBackgroundResource(this.getResources().getIdentifier("ic_title_skin9", "drawable", this.getPackageName()));
            }else{
            rlTitle.setBackgroundColor(this.getResources().getColor(imgId[selecte2]));
            }
            
            LinearLayout btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
            
        	int skinSelecte = getSharedPreferences("change_skin", Context.MODE_PRIVATE).getInt("change_skin_skin", 0);
        	// Skin 0 keeps the layout's default background. Any index k above 0 picks
        	// btn_title_right_selector(k+1); for example, k = 2 gives btn_title_right_selector3.
        	if(skinSelecte>0){
        		btnTitleLeft.setBackgroundResource( getResources().getIdentifier("btn_title_right_selector"+(skinSelecte+1),"drawable",this.getPackageName()));
        	}
        	
        	btnTitleLeft.setOnClickListener(this);
        	Button btnTitleRight = (Button) findViewById(R.id.btnTitleRight);
        	btnTitleRight.setOnClickListener(this);
        	btnTitleRight.setText(getResources().getString(R.string.btn_finish));
            TextView tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
            tvTitle.setText(getResources().getString(R.string.signature));

        
        etSignatrue = (EditText) findViewById(R.id.etSignatrue);
        String signature = getIntent().getStringExtra("signature");
        // setText(null) leaves the field empty; the null check below only guards setSelection.
        etSignatrue.setText(signature);
        if(signature != null){
            // Places the cursor at the end so typing appends to the existing signature.
            etSignatrue.setSelection(signature.length());
        }
    }
    
    
    /* 
     * (非 Javadoc) 
     * <p>Title: onClick</p> 
     * <p>Description: </p> 
     * @param view 
     * @see android.view.View.OnClickListener#onClick(android.view.View) 
     */ 
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
        case R.id.btnTitleRight: // 完成
            updateSignature();
            break;       
        case R.id.btnTitleLeft: // 退出
        	finish();
            break;    
        }
    }
    
    
    /**
     * 修改签名
     * 
     */
    private void updateSignature(){
        // Appending "" turns the Editable into a String that is never null, so the length test is
        // what rejects empty input; whitespace-only text passes.
        String signature = etSignatrue.getText()+"";
        if(signature == null || signature.length() == 0){
            // The warning joins the signature label with the null_pwd string.
            Toast.makeText(mContext, getString(R.string.signature) + getString(R.string.null_pwd), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the signature field is set on the SNSPMemory sent as profile-signature.
        SNSP.SNSPMemory.Builder builder = SNSP.SNSPMemory.newBuilder();
        builder.setSignature(signature);
        BrataLixAsyncClient asyncClient = new BrataLixAsyncClient(this, this);
        asyncClient.postData("profile-signature" , builder.build());
    }
    
    
    /* 
     * (非 Javadoc) 
     * <p>Title: startListener</p> 
     * <p>Description: </p> 
     * @see com.bratalix.mobile.client.BrataLixAsyncClient.AsyncTcpListener#startListener() 
     */ 
    @Override
    public void startListener() {
        showLoading();
    }
    

    /* 
     * (非 Javadoc) 
     * <p>Title: finishListener</p> 
     * <p>Description: </p> 
     * @param response 
     * @see com.bratalix.mobile.client.BrataLixAsyncClient.AsyncTcpListener#finishListener(com.google.protobuf.Message) 
     */ 
    @Override
    public void finishListener(Message response) {
        dismissLoading();
        // The signature is stored locally only after the server accepts it, keyed by the current
        // memory id; a failure leaves the database unchanged.
        DBAdapter.instance(mContext).updateMemorySignature(PreManager.instance(mContext).getCurrentMemoryId(), etSignatrue.getText()+"");
        Toast.makeText(mContext, getString(R.string.user_signature_sccess), Toast.LENGTH_SHORT).show();
        finish();
    }
    
    
    /* 
     * (非 Javadoc) 
     * <p>Title: failedListener</p> 
     * <p>Description: </p> 
     * @param error 
     * @see com.bratalix.mobile.client.BrataLixAsyncClient.AsyncTcpListener#failedListener(java.lang.Throwable) 
     */ 
    @Override
    public void failedListener(Throwable error) {
        dismissLoading();
        // On failure the screen stays open with the typed text, so the user can press finish
        // again.
        Toast.makeText(mContext, getString(R.string.user_signature_faild), Toast.LENGTH_SHORT).show();
    }
    
    
    /* 
     * (非 Javadoc) 
     * <p>Title: getReponseClass</p> 
     * <p>Description: </p> 
     * @return 
     * @see com.bratalix.mobile.client.BrataLixAsyncClient.AsyncTcpListener#getReponseClass() 
     */ 
    @Override
    public <T extends Message> Message getReponseClass() {
        // Tells the client to parse the reply as SNSPMessage.
        return SNSP.SNSPMessage.getDefaultInstance();
    }
    
}
