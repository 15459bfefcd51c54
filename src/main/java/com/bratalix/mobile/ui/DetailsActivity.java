/*
 * Shows one post with its praises and comments, and lets the user praise it, comment on it,
 * favorite it or reply to it. onCreate applies the saved skin, builds the post from the launching
 * intent, then sends a "post-find" request. Each request goes through a new BrataLixAsyncClient
 * with this activity as listener, so the outcome arrives in startListener, finishListener or
 * failedListener. The state field records which action was last started, and finishListener
 * switches on it: a loaded post list fills the author header, praise row and comment list, and a
 * posted reply triggers a fresh load. A popup menu under ivMsg offers praise, comment and
 * favorite, and favorite waits for a dialog button before its request goes out.
 */
package com.bratalix.mobile.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.andruby.logutils.FLog;
import com.google.protobuf.Message;
import com.bratalix.mobile.BaseActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.adapter.DetailListAdapter;
import com.bratalix.mobile.client.BrataLixAsyncClient;
import com.bratalix.mobile.client.BrataLixAsyncClient.AsyncTcpListener;
import com.bratalix.mobile.data.PostData;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPFavorites;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPMaterialType;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPPost;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPPosts;
import com.bratalix.mobile.snsp.protocol.SNSP.SNSPSimpleUser;
import com.bratalix.mobile.util.PreManager;
import com.bratalix.mobile.util.Utils;
import com.bratalix.mobile.view.MyListView;
import com.bratalix.mobile.view.RoundAngleImageView;

import java.util.ArrayList;
import java.util.List;

public class DetailsActivity extends BaseActivity implements AsyncTcpListener {
    /**
     * Values for state. finishListener acts only on LOAD_POSTS and POSTCOMMENT; responses in the
     * other states only dismiss the loading indicator.
     */
    private final int LOAD_POSTS = 100;
    private static final int PRAISE = 107;
    private static final int COMMET = 108;
    private static final int FAVORITE = 109;
    private static final int POSTCOMMENT = 110;
    /**
     * The last action started. finishListener and onclickBtn1 read it to decide what a response or
     * a dialog press means.
     */
    private int state;

    private EditText etSendmessage;
    private ImageView ivMsg;
    private MyListView lvDiscuss;
    private TextView tvContentMsgItem,tvTimeMsgItem,tvUserMsgItem;
    private RoundAngleImageView ivHeadMsgItem;
    private ImageView ivPic;
    private PostData post;
    private SNSPSimpleUser user;
    /**
     * postList and userList come from the latest SNSPPosts response. setListData splits postList
     * into praiseList and comments, using userList to resolve authors.
     */
    private List<SNSPPost> postList;
    private List<SNSPSimpleUser> userList;
    private DetailListAdapter  adapter;
    private List<PostData> comments;
    private List<SNSPSimpleUser> praiseList;
    private LinearLayout llPraise;
    private TextView tvPraise;
    private PopupWindow popupWindow;
    /**
     * Launch mode read from the "style" extra; it is -1 when the extra is absent.
     */
    private int style;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_layout);
        init();
        initdata();
    }
    private void init() {
        // Title colors indexed by the saved skin number 0 to 9, so skin 3 paints the title with
        // skin_text4. Skins 8 and 9 use title drawables instead and never read this array.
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
        // Touches on the details area are consumed, and a press dismisses the action popup if it
        // is open.
        findViewById(R.id.llDetail).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					cancelPopuwindow();
				}
				return true;
			}
		});
        LinearLayout btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
        LinearLayout rlBLayout = (LinearLayout) findViewById(R.id.rlBottom);
        SharedPreferences preferences = getSharedPreferences("change_skin", MODE_PRIVATE);
        int skinSelecte = preferences.getInt("change_skin_skin", 0);
        // A skin number n above 0 picks resources with suffix n+1, so skin 2 loads
        // btn_title_right_selector3 and tab_bg3. Skin 0 keeps the layout's title button and uses
        // plain tab_bg for the bottom bar.
        if (skinSelecte > 0) {
            btnTitleLeft.setBackgroundResource(getResources().getIdentifier("btn_title_right_selector" + (skinSelecte + 1), "drawable", getPackageName()));
            rlBLayout.setBackgroundResource(getResources().getIdentifier("tab_bg" + (skinSelecte + 1), "drawable", getPackageName()));
        }else{
        	rlBLayout.setBackgroundResource(getResources().getIdentifier("tab_bg", "drawable", getPackageName()));

        }
        btnTitleLeft.setOnClickListener(this);
        Button btnTitleRight = (Button) findViewById(R.id.btnTitleRight);
        btnTitleRight.setVisibility(View.GONE);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.detail));

        ivMsg = (ImageView) findViewById(R.id.ivMsg);
        ivMsg.setOnClickListener(this);
        etSendmessage = (EditText) findViewById(R.id.etSendmessage);
        // Any editor action on the input sends its text as a reply. Returning false lets the
        // default handling of the action still run.
        etSendmessage.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				send();
				return false;
			}
		});
        tvUserMsgItem = (TextView) findViewById(R.id.tvUserMsgItem);
        tvContentMsgItem = (TextView) findViewById(R.id.tvContentMsgItem);
        tvTimeMsgItem = (TextView) findViewById(R.id.tvTimeMsgItem);
        ivHeadMsgItem = (RoundAngleImageView) findViewById(R.id.ivHeadMsgItem);
        ivPic = (ImageView) findViewById(R.id.ivPic);
        llPraise = (LinearLayout) findViewById(R.id.llPraise);
        tvPraise = (TextView) findViewById(R.id.tvPraise);
        
        // Style 1000 takes the post from the favorites message in the intent at the given
        // position. Style 1001 takes the post the moments list passes as "post". The post field is
        // set only for these two values.
        style = getIntent().getIntExtra("style", -1);
        if(style==1000){
        	SNSPFavorites fs = (SNSPFavorites) getIntent().getSerializableExtra("favorites");
        	int p = getIntent().getIntExtra("position", 0);
        	post = Utils.convertToPostData(PreManager.instance(mContext).getCurrentMemoryId(), fs.getFavorites(p).getPost());
        }else if(style==1001){
        	
        	SNSPPost p = (SNSPPost) getIntent().getSerializableExtra("post");
        	FLog.v("log", "postId::::"+p.getPostId());
        	post = Utils.convertToPostData(PreManager.instance(mContext).getCurrentMemoryId(), p);
        }
        tvContentMsgItem.setText(post.content);
        tvTimeMsgItem.setText(Utils.getDateTime(mContext, post.createTime));
        // Text-only posts (kMessage material) hide the picture view; other types leave it as the
        // layout defines.
        if(post.materialType==SNSPMaterialType.kMessage.getNumber()){
        	ivPic.setVisibility(View.GONE);
        }
        // The praise row starts visible only when the post has praises. finishListener shows it
        // when praising users are resolved and hides it otherwise.
        if(post.praiseCount!=0){
        	llPraise.setVisibility(View.VISIBLE);
        }else{
        	llPraise.setVisibility(View.GONE);
        }
        lvDiscuss = (MyListView) findViewById(R.id.lvDiscuss);
        adapter = new DetailListAdapter(mContext, false);
        lvDiscuss.setAdapter(adapter);
    }

    /**
     * Sends the input text as a reply, which is a post whose replyPostId is this post. Setting
     * state to POSTCOMMENT makes finishListener reload the post so the new comment appears.
     */
    protected void send() {
    	state = POSTCOMMENT;
    	SNSPPost.Builder builder = SNSPPost.newBuilder();
    	builder.setReplyPostId(post.postId);
    	builder.setContent(etSendmessage.getText().toString());
        BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
        client.postData("post-add", builder.build());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 初始化菜单中的信息
    private void initPopuwindow() {
        // Builds the menu on first use and shows it; later calls toggle it. The popup is 350 by
        // 110 pixels and is shifted 350 left and 65 up from its anchor ivMsg, so it opens beside
        // the button.
        if (popupWindow == null) {
            ViewGroup myView = (ViewGroup) mContext.getLayoutInflater().inflate(R.layout.son_circle_menu_view, null);
            // 构造一个PopuWindow，参数依次是加载的View，宽高
            myView.findViewById(R.id.llPraise).setOnClickListener(mContext);
            myView.findViewById(R.id.llCommet).setOnClickListener(mContext);
            myView.findViewById(R.id.llFavorite).setOnClickListener(mContext);
            popupWindow = new PopupWindow(myView, 350, 110);
            popupWindow.showAsDropDown(ivMsg,-350,-65);
        } else if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAsDropDown(ivMsg,-350,-65);
        }
    }
    private void cancelPopuwindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
   /**
    * Joins the names of praising users with two spaces and trims the trailing gap, so users A and
    * B give "A  B". It needs praiseList, which setListData builds.
    */
   private CharSequence getPraiseName(){
	   StringBuffer sb = new StringBuffer();
	   for(SNSPSimpleUser u : praiseList){
		   sb.append(u.getName());
		   sb.append("  ");
	   }
	   return sb.toString().trim();
   }

    
    /**
     * Dispatches clicks from the title bar, ivMsg and the popup menu. Each menu choice also closes
     * the popup.
     */
    public void onClick(View arg0) {
    	super.onClick(arg0);
        switch (arg0.getId()) {
        case R.id.ivMsg:
            initPopuwindow();
            break;
        case R.id.llPraise:
        	praise();
        	cancelPopuwindow();
        	break;
        case R.id.llCommet:
        	commet();
        	cancelPopuwindow();
        	break;
        case R.id.llFavorite:
        	// Favorite only asks for confirmation here. State FAVORITE lets onclickBtn1 send the
        	// request once that dialog button is pressed.
        	showBtnDialog(new String[]{getString(R.string.btn_favorite),getString(R.string.btn_cancel)});
        	cancelPopuwindow();
        	state = FAVORITE;
        	break;
        case R.id.btnTitleLeft:
            finish();
            break;
        default:
            break;
        }
    }
/**
 * Adds this post to favorites with a "favorite-add" request that carries only the post id. Its
 * response matches no case in finishListener.
 */
private void favorite(){
	state = FAVORITE;
	SNSPPost.Builder builder = SNSPPost.newBuilder();
	builder.setPostId(post.postId);
	BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
    client.postData("favorite-add", builder.build());
}
    /**
     * Commenting happens in PostCommetActivity, which gets the post id as "postid". This activity
     * does not reload on return, since onResume only calls super.
     */
    private void commet(){
    	state=COMMET;
    	Intent it = new Intent(mContext, PostCommetActivity.class);
    	it.putExtra("postid", post.postId);
    	startActivity(it);
    }
    /**
     * A praise is sent as a reply post with praiseCount 1. setListData counts exactly this shape
     * as a praise when the post is loaded again.
     */
    private void praise(){
    	state = PRAISE;
    	SNSPPost.Builder builder = SNSPPost.newBuilder();
    	builder.setReplyPostId(post.postId);
    	builder.setPraiseCount(1);
        BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
        client.postData("post-add", builder.build());
    }


    
    /**
     * Sends the favorite request only when the dialog was opened from the favorite menu item. In
     * any other state the press only runs the base behavior.
     */
    @Override
    public void onclickBtn1() {
    	switch (state) {
		case FAVORITE:
			favorite();
			break;
		default:
			break;
		}
    	super.onclickBtn1();
    }
    
    @Override
    public void onclickBtn2() {
    	super.onclickBtn2();
    }
    
    @Override
    public void onclickBtn3() {
    	super.onclickBtn3();
    }
    @Override
    public void onclickBtn4() {
    	super.onclickBtn4();
    }
    /**
     * Requests the post together with its replies and the users involved; the SNSPPosts response
     * is handled under LOAD_POSTS.
     */
    private void initdata() {
    	SNSPPost.Builder builder = SNSPPost.newBuilder();
    	builder.setPostId(post.postId);
        BrataLixAsyncClient client = new BrataLixAsyncClient(this, this);
        client.postData("post-find", builder.build());
        state = LOAD_POSTS;
    }
    /**
     * Splits the replies into two groups. A reply with a nonzero praise count is a praise, and its
     * user is added to praiseList once. A reply with zero praise count becomes a comment carrying
     * its user. Posts with replyPostId 0, and replies whose user is not in userList, are
     * skipped.
     */
    private void setListData(){
    	praiseList = new ArrayList<SNSPSimpleUser>();
    	comments = new ArrayList<PostData>();
    	// For replies [praise by u1, praise by u1, comment by u2, comment by u3 absent from
    	// userList], praiseList becomes [u1] and comments holds only u2's comment.
    	for(int i=0;i<postList.size();i++){
    		SNSPPost p = postList.get(i);
    		if(p.getReplyPostId()!=0&&p.getPraiseCount()!=0){
    			// A user who praised several times is kept once, because contains compares the
    			// protobuf user messages by their field values.
    			if(Utils.getUser(p.getUserId(), userList)!=null&&!praiseList.contains(Utils.getUser(p.getUserId(), userList))){
    				praiseList.add(Utils.getUser(p.getUserId(), userList));
    			}
    		}else if(p.getReplyPostId()!=0&&p.getPraiseCount()==0){
    			if(Utils.getUser(p.getUserId(), userList)!=null){
    				// Each comment takes the parent post's memoryId and carries its author,
    				// converted from userList, so the adapter can show the name and avatar.
    				PostData c = Utils.convertToPostData(post.memoryId, p);
        			c.simpleUser = Utils.converToSimpleUser(Utils.getUser(p.getUserId(), userList));
        			comments.add(c);
    			}
    		}
    	}
    	
    }
    
    
    public void startListener() {
        showLoading();
    }

    public void finishListener(Message response) {
        // The loading indicator is dismissed for every state, before the switch.
        dismissLoading();
        switch (state) {
        case LOAD_POSTS:
            SNSPPosts  posts = (SNSPPosts)response;
            postList = posts.getPostsList();
            userList = posts.getUsersList();
            // The author is looked up in the response's user list. If the author is absent, the
            // header keeps its layout defaults.
            user = Utils.getUser(post.userId, userList);
            if(user!=null){
            	ivHeadMsgItem.setImageUrl(user.getAvatarFileKey(),Utils.getDefaultHead(this, user.getSex().getNumber()));
            	tvUserMsgItem.setText(user.getName());
            }
            setListData();
            adapter.setUserList(comments);
            adapter.notifyDataSetChanged();
            // The praise row is shown with names only when at least one praising user was
            // resolved.
            if(praiseList!=null&&praiseList.size()>0){
            	tvPraise.setText(getPraiseName());
            	llPraise.setVisibility(View.VISIBLE);
            }else{
            	llPraise.setVisibility(View.GONE);
            }
            break;
       case POSTCOMMENT:
    	   // After a reply is posted, the whole post is fetched again so the comment list includes
    	   // the reply.
    	   initdata();
    	   break;
        default:
            break;
        }
    }

    /**
     * Every network failure shows the same toast and leaves the displayed data and state
     * unchanged.
     */
    public void failedListener(Throwable error) {
        dismissLoading();
        Toast.makeText(this, R.string.net_slowly, Toast.LENGTH_SHORT).show();
    }
    @Override
    public <T extends Message> Message getReponseClass() {
        return SNSPPosts.getDefaultInstance();

    }
}
