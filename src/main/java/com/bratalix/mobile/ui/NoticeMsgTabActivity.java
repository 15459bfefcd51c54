/*
 * Hosts the notice inbox and outbox as two tabs in a TabHost, each running an embedded activity
 * through a LocalActivityManager that this activity drives with its own lifecycle calls. A cursor
 * image under the tabs is placed by a matrix and animated between tabs, using offsets computed
 * once in initImageView. The inbox tab shows an unread count from the database, refreshed on
 * resume and on an update_new_notify_count broadcast. Colours and drawables follow a skin index
 * read from the change_skin preferences.
 */
package com.bratalix.mobile.ui;

import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.andruby.logutils.FLog;
import com.bratalix.mobile.BaseReceiverActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.data.Message;
import com.bratalix.mobile.db.DBAdapter;
import com.bratalix.mobile.service.ChatService;
import com.bratalix.youmemg.UmengData;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

// 收件箱和发件箱的TabActivity
public class NoticeMsgTabActivity extends BaseReceiverActivity implements
		TabHost.OnTabChangeListener {

	/**
	 * Set true in onCreate and false in onDestroy, so its value shows whether an instance of this
	 * screen is alive.
	 */
	public static boolean isExist = false;// 判断当前是否存在

	private TabHost tabHost;
	private ImageView cursor;// imageView控件
	/**
	 * Left margin in pixels that centres the cursor image within one tab, which is half the screen
	 * width.
	 */
	private int offset = 0;// 定义偏移量
	private int bmpW;// bmpW
	/**
	 * Index of the last selected tab, which onTabChanged uses as the start of the cursor
	 * animation.
	 */
	private int currIndex = 0;// 记录当前位置
	private LocalActivityManager manager;
	private TextView countInbox;
	private TextView text0;
	private TextView text1;
	private Button btnTitleRight;
	private View lineView;
	private List<View> mViewList;

	/**
	 * Skin colours indexed by the change_skin_skin preference, so the indexing code here expects
	 * values from 0 to 9.
	 */
	private int[] imgId = { R.color.skin_text1, R.color.skin_text2,
			R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
			R.color.skin_text6, R.color.skin_text7, R.color.skin_text8,
			R.color.skin_text9, R.color.skin_text10 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_tab_layout);
		FLog.i("NoticeMsgTabActivity", "onCreate");
		// Created before initTab because tabHost.setup needs it; it then gets create, resume,
		// pause, stop and destroy from this activity so the tab activities follow the same
		// lifecycle.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		initView();
		initTab();
		initReceiver();
		isExist = true;

		MobclickAgent.onEvent(this, "active",
				UmengData.notifyStar);
		MobclickAgent.onEvent(this, "active",
				UmengData.notifyTeacherStar);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FLog.i("NoticeMsgTabActivity", "onResume");
		manager.dispatchResume();

		// 加载背景色和背景图片
		int mImgNav = R.drawable.cursor_image;// 下划线图片
		int mImgButton = R.drawable.btn_title_right_selector;// 按钮图片
		// A skin value n above 0 selects drawables suffixed n+1, e.g. skin 2 gives cursor_image3;
		// skin 0 keeps the default drawables.
		int imgSkin = getSharedPreferences("change_skin", 0).getInt(
				"change_skin_skin", 0);
		if (imgSkin > 0) {
			mImgNav = getResources().getIdentifier("cursor_image" + (imgSkin + 1),
					"drawable", getPackageName());
			mImgButton = getResources().getIdentifier(
					"btn_title_right_selector" + (imgSkin + 1), "drawable",
					getPackageName());
		}

		// 加载上下页签背景色和背景图片
		btnTitleRight.setBackgroundResource(mImgButton);
		btnTitleRight.setPadding(20, 0, 20, 0);
		cursor.setImageResource(mImgNav);
		// Only the label of the current tab gets the skin colour; the other one is gray.
		if (tabHost.getCurrentTab() == 0) {
			text0.setTextColor(getResources().getColor(imgId[imgSkin]));
			text1.setTextColor(getResources().getColor(R.color.gray));
		} else {
			text1.setTextColor(getResources().getColor(imgId[imgSkin]));
			text0.setTextColor(getResources().getColor(R.color.gray));
		}
		// 加载背景色
		int imgId[] = { R.color.skin_text1, R.color.skin_text2,
				R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
				R.color.skin_text6, R.color.skin_text7, R.color.skin_text8,
				R.color.skin_text9, R.color.skin_text10 };
		// Skins 8 and 9 use title drawables rather than a plain colour for the title bar.
		int skin = getSharedPreferences("change_skin", 0).getInt(
				"change_skin_skin", 0);
		LinearLayout rlTitle = (LinearLayout) findViewById(R.id.rlTitle); // 导航栏
		if (skin == 9) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin10", "drawable", getPackageName()));
		} else if (skin == 8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin9", "drawable", getPackageName()));
		} else {
			rlTitle.setBackgroundColor(getResources()
					.getColor(imgId[skin]));
		}
		lineView.setBackgroundColor(getResources().getColor(imgId[imgSkin]));

		// The inbox badge is refreshed and the new-notice notification cleared each time the
		// screen comes forward.
		upDateNewCount();
		ChatService.cancelNewNotifyNotification(mContext);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		FLog.i("NoticeMsgTabActivity", "onPause");
		manager.dispatchPause(isFinishing());

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FLog.i("NoticeMsgTabActivity", "onStop");
		manager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FLog.i("NoticeMsgTabActivity", "onDestroy");
		manager.dispatchDestroy(isFinishing());
		// Releases the receiver registered in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		isExist = false;

		MobclickAgent.onEvent(this, "active",
				UmengData.notifyEnd);
		MobclickAgent.onEvent(this, "active",
				UmengData.notifyTeacherEnd);
	}

	private void initView() {
		((ImageView) findViewById(R.id.left_button))
				.setImageResource(R.drawable.main_logo);
		btnTitleRight = (Button) findViewById(R.id.btnTitleRight);
		btnTitleRight.setText(getResources().getString(
				R.string.btn_send_muilte));
		// Clicks on this button reach the onClick handler below.
		btnTitleRight.setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitleLeft))
				.setText(getString(R.string.notice));

	}

	private void initTab() {
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup(manager);

		View tab0 = LayoutInflater.from(this)
				.inflate(R.layout.notice_tab, null);
		text0 = ((TextView) tab0.findViewById(R.id.tab_label));
		text0.setText("收件箱");
		countInbox = (TextView) tab0.findViewById(R.id.tvNewMsgCount);
		// countInbox must be assigned before this call, because upDateNewCount writes to it.
		upDateNewCount();

		// initImageView also assigns lineView, which is coloured right after.
		initImageView();
		
		int skin = getSharedPreferences("change_skin", 0).getInt("change_skin_skin", 0);
		
		text0.setTextColor(getResources().getColor(imgId[skin]));
		lineView.setBackgroundColor(getResources().getColor(imgId[skin]));
				
		// Tag tab1 is the inbox and tag tab2 the outbox; onTabChanged, onClick and update all
		// depend on these tags.
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tab0)
				.setContent(startNoticeParentMsgActivity()));// 第一个Tab

		View tab1 = LayoutInflater.from(this)
				.inflate(R.layout.notice_tab, null);
		text1 = ((TextView) tab1.findViewById(R.id.tab_label));
		text1.setText("发件箱");
		TextView countOutbox = (TextView) tab1.findViewById(R.id.tvNewMsgCount);
		// The outbox tab has no unread badge.
		countOutbox.setVisibility(View.GONE);
		text1.setTextColor(getResources().getColor(R.color.gray));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(tab1)
				.setContent(startNoticeMsgActivity()));// 第二个Tab

		// The listener is attached only after both tabs are added.
		tabHost.setOnTabChangedListener(this);
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("update_new_notify_count");
		registerReceiver(mBroadcastReceiver, filter);
	}

	private void upDateNewCount() {
		List<Message> notices = DBAdapter.instance(this).getNoticeUnReadList(
				this, 0);
		// More than 99 unread notices show as an ellipsis, e.g. 120 gives ... and 7 gives 7; with
		// none, the badge is hidden.
		if (notices.size() > 0) {
			countInbox.setVisibility(View.VISIBLE);
			if (notices.size() > 99) {
				countInbox.setText("...");
			} else {
				countInbox.setText(notices.size() + "");
			}
		} else {
			countInbox.setVisibility(View.GONE);
		}
	}

	// 把控件和资源进行绑定
	private void initImageView() {
		cursor = (ImageView) findViewById(R.id.cursorImage);
		lineView = findViewById(R.id.line_view);
		int drawable = R.drawable.cursor_image;
		cursor.setImageResource(drawable);// 选项卡的下划线

		// 由于需要设置下划线在选项卡的居中位置，因此需要获得该资源和整个窗体的宽度
		// 新建bitmap，该bitmap为原选项卡下划线，返回该bitmap的宽度
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawable);
		bmpW = bitmap.getWidth();
		// Only the width is needed, so the bitmap is recycled right away.
		bitmap.recycle();// 回收内存;

		DisplayMetrics dm = new DisplayMetrics();// 取出窗体宽度
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;

		// Centres the cursor in the first half of the screen, e.g. a 720 px screen and a 120 px
		// image give (360 - 120) / 2 = 120.
		offset = (screenW / 2 - bmpW) / 2;

		List<Message> notices = DBAdapter.instance(this).getNoticeUnReadList(
				this, 0);
		int countDrawable = R.drawable.msg_new_num_bg;
		cursor.setImageResource(drawable);// 选项卡的下划线
		Bitmap countBitmap = BitmapFactory.decodeResource(getResources(),
				countDrawable);
		int countW = countBitmap.getWidth();
		countBitmap.recycle();// 回收内存;
		Matrix matrix = new Matrix();
		// With unread notices present, the cursor shifts left by half the badge background width.
		if (notices.size() > 0) {
			matrix.postTranslate(offset - countW / 2, 0);
		} else {
			matrix.postTranslate(offset, 0);
		}
		cursor.setImageMatrix(matrix);
	}

	private int getCurrentTab() {
		return tabHost.getCurrentTab();
	}

	public void setCurrentTab(String tabId) {
		tabHost.setCurrentTabByTag(tabId);
	}

	private Intent startNoticeMsgActivity() {
		return new Intent(mContext, NoticeMsgActivity.class);
	}

	private Intent startNoticeParentMsgActivity() {
		Intent i = new Intent(mContext, NoticeParentMsgActivity.class);
		i.putExtra("IsParent", false);
		return i;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btnTitleRight:
			Intent it = new Intent(mContext, NoticeSelectChildActivity.class);
			startActivity(it);

			break;
		case R.id.btn_dialog1:
			// Dialog button clicks are forwarded to the inbox activity, looked up by its tab tag.
			NoticeParentMsgActivity parent = (NoticeParentMsgActivity) manager
					.getActivity("tab1");
			parent.onClick(v);
			break;

		default:
			break;
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {

		}

	}

	@Override
	public void onTabChanged(String tabId) {

		int index = 0;
		if (tabId.equals("tab1")) {
			index = 0;
			int skin = getSharedPreferences("change_skin", 0).getInt("change_skin_skin", 0);
			text0.setTextColor(getResources().getColor(imgId[skin]));
			text1.setTextColor(getResources().getColor(R.color.gray));
		} else {
			index = 1;
			int skin = getSharedPreferences("change_skin", 0).getInt("change_skin_skin", 0);
			text1.setTextColor(getResources().getColor(imgId[skin]));
			text0.setTextColor(getResources().getColor(R.color.gray));
		}
		// one is the distance between the starts of adjacent tab slots, 2 * offset + bmpW; with
		// offset 120 and bmpW 120 that is 360, half of a 720 px screen, and two is double that.
		int one = offset * 2 + bmpW;
		int two = one * 2;
		Animation animation = null;
		// 1->2下划线的移动
		switch (index) {
		case 0:
			if (currIndex == 1) {
				animation = new TranslateAnimation(one, 0, 0, 0);
			} else if (currIndex == 2) {

				animation = new TranslateAnimation(two, 0, 0, 0);
			}
			// Back on the inbox, the cursor is placed where initImageView puts it, shifted left by
			// half the badge width while the badge is visible.
			int countWidth = countInbox.getWidth();
			if (countInbox.getVisibility() == View.VISIBLE) {
				Matrix matrix = new Matrix();
				matrix.postTranslate(offset - countWidth / 2, 0);
				cursor.setImageMatrix(matrix);
			} else {
				Matrix matrix = new Matrix();
				matrix.postTranslate(offset, 0);
				cursor.setImageMatrix(matrix);
			}
			break;
		case 1:
			if (currIndex == 0) {
				animation = new TranslateAnimation(offset, one, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, one, 0, 0);
			}
			Matrix matrix = new Matrix();
			matrix.postTranslate(offset, 0);
			cursor.setImageMatrix(matrix);
			break;
		case 2:
			if (currIndex == 0) {
				animation = new TranslateAnimation(offset, two, 0, 0);
			} else if (currIndex == 1) {
				animation = new TranslateAnimation(one, two, 0, 0);
			}
			break;

		}
		// currIndex is updated before the animation starts, so the next change animates from this
		// tab.
		currIndex = index;
		// fillAfter keeps the cursor at the end position of the animation instead of snapping
		// back.
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursor.startAnimation(animation);// 是用ImageView来显示动画的
		// Resumes the embedded activities after the switch.
		manager.dispatchResume();
	}


	/**
	 * Pager adapter backed by a list of views, one per page; each page object is the view itself,
	 * which isViewFromObject checks by identity.
	 */
	public class ViewPagerAdapter extends PagerAdapter {

		private List<View> mViewList;// 用作ViewPager适配器数据填充

		public ViewPagerAdapter(List<View> viewList) {
			super();
			this.mViewList = viewList;
		}

		@Override
		public int getCount() {
			return mViewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (mViewList != null && !mViewList.isEmpty()) {
				// Removes the view only while the list still holds views, such as after dispose
				// has cleared it.
				container.removeView(mViewList.get(position));
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// 每个item对应一个View
			container.addView(mViewList.get(position), 0);
			// The view is added at index 0 of the container and returned as the key for its page.
			return mViewList.get(position);
		}

		/**
		 * 释放资源
		 */
		public void dispose() {
			if (mViewList != null) {
				mViewList.clear();
			}
		}
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the unread-count action is handled; it refreshes the inbox badge.
			if (intent.getAction().equals(
					"update_new_notify_count")) {
				upDateNewCount();
			}
		}
	};

	@Override
	protected void update(String action) {
		// When the notices-finish action arrives, the outbox tab is selected.
		if (action.equals("action_notices_finish")) {
			setCurrentTab("tab2");
		}
	}
}
