/*
 * Shows a list of posts fetched from the server and opens a post's detail screen on tap. init
 * applies the saved skin and attaches an empty SonMsgListAdapter to the list. Each onResume posts
 * a moments timeline request, and finishListener stores the returned SNSPPosts and hands them to
 * the adapter. An item tap passes the chosen post and the whole posts set to DetailsActivity. The
 * start and failure callbacks are empty, so no loading indicator or error message appears.
 */
package com.bratalix.mobile.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.SonMsgListAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.snsp.protocol.SNSP;

/**
 * 前端背景动态消息列表
 *
 */
public class SonMsgListActivity extends BaseActivity implements AdapterView.OnItemClickListener,BrataLixAsyncClient.AsyncTcpListener {

    private ListView lvMsg;
    private SonMsgListAdapter adapter;
    /**
     * Latest moments reply; null until the first request completes, and forwarded in full to
     * DetailsActivity.
     */
    private SNSP.SNSPPosts posts;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sonmsg_list_layout);
        init();
    }
    
    
    /**
     * 初始化
     * 
     */
    private void init(){
    	// Ten title colours indexed by the saved skin; indexes 8 and 9 use the title drawables
    	// instead.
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
           if(skinSelecte>0){
               // A skin index k above 0 picks btn_title_right_selector(k+1); skin 0 keeps the
               // layout default.
               btnTitleLeft.setBackgroundResource( getResources().getIdentifier("btn_title_right_selector"+(skinSelecte+1),"drawable",this.getPackageName()));
           }
    	
        	btnTitleLeft.setOnClickListener(this);
        	Button btnTitleRight = (Button) findViewById(R.id.btnTitleRight);
        	btnTitleRight.setOnClickListener(this);
        	btnTitleRight.setText(getResources().getString(R.string.btn_clear));
            TextView tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
            tvTitle.setText(getResources().getString(R.string.msg_list));

        
        lvMsg = (ListView) findViewById(R.id.lvMsg);
        // The adapter starts with no posts; finishListener fills it.
        adapter = new SonMsgListAdapter(mContext);
        lvMsg.setAdapter(adapter);
        lvMsg.setOnItemClickListener(this);
    }
    
    
    /* 
     * (非 Javadoc) 
     * <p>Title: onResume</p> 
     * <p>Description: </p>  
     * @see android.app.Activity#onResume()
     */ 
    @Override
    protected void onResume() {
        super.onResume();

        // Requested again on every resume, so returning from DetailsActivity reloads the list. The
        // request carries timeline 1 and motion event kHead.
        SNSP.SNSPTimeline.Builder builder = SNSP.SNSPTimeline.newBuilder();
        builder.setTimeline(1L);
        builder.setMotionEvent(SNSP.SNSPMotionEvent.kHead);
        BrataLixAsyncClient asyncClient = new BrataLixAsyncClient(this, this);
        asyncClient.postData("moments", builder.build());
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
        switch (view.getId()) {
        case R.id.btnTitleLeft: // 退出
            finish();
            break;  
        }
        // BaseActivity's handler runs after the local switch.
        super.onClick(view);
    }
    
    
    /* 
     * (非 Javadoc) 
     * <p>Title: onItemClick</p> 
     * <p>Description: </p> 
     * @param parent
     * @param view
     * @param position
     * @param id 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long) 
     */ 
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent it = new Intent(mContext, DetailsActivity.class);
        it.putExtra("style", 1001);
        // The row's post goes to DetailsActivity with style 1001. Rows exist only after
        // finishListener has set posts, so posts is non-null whenever a row can be tapped.
        it.putExtra("post", (SNSP.SNSPPost)adapter.getItem(position));
        it.putExtra("posts", posts);
        mContext.startActivity(it);
    }
    
    
    /* 
     * (非 Javadoc) 
     * <p>Title: startListener</p> 
     * <p>Description: </p> 
     * @see com.bratalix.mobile.client.BrataLixAsyncClient.AsyncTcpListener#startListener() 
     */ 
    @Override
    public void startListener() {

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
        // The cast holds because getReponseClass tells the client to parse replies as SNSPPosts.
        posts = (SNSP.SNSPPosts)response;
        // Guards a reply that arrives while the adapter is still null.
        if(adapter != null){
            adapter.setPosts(posts);
        }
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
        // Response type the client uses to parse the moments reply; it matches the cast in
        // finishListener.
        return SNSP.SNSPPosts.getDefaultInstance();
    } 
    
}
