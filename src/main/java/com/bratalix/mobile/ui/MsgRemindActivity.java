/*
 * Settings screen for message reminders. It loads the stored do-not-disturb mode and the voice and
 * vibrate switches from PreManager into a radio group and two checkboxes, then writes each change
 * straight back as soon as the user toggles it. The title bar gets the same skin colouring used on
 * the message list. The left title button goes back through MainActivity and closes this screen.
 */
package com.bratalix.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalix.mobile.MainActivity;
import com.bratalix.mobile.R;
import com.bratalix.mobile.util.PreManager;

public class MsgRemindActivity extends Activity implements View.OnClickListener {
	private LinearLayout btnTitleLeft;
	/**
	 * Set to this in onCreate before init(), because the change listeners registered there read
	 * it.
	 */
	private Context mContext;
	private TextView tvTitle;

	private RadioButton rbClose;//关闭消息免打扰
	private RadioButton rbNight;//开启晚间消息免打扰
	private RadioButton rbAll;//开启全天消息免打扰
	private CheckBox cbVoice;//开启声音
	private CheckBox cbShake;//开启震动
	private LinearLayout rlVoice;
	private LinearLayout rlShake;
	private TextView tvVoice;
	private TextView tvShake;

	private RadioGroup rgMdgDisturb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_remind_layout);
		mContext = this;
		init();
	}

	private void init() {
		int[] imgId = { R.color.skin_text1, R.color.skin_text2,
				R.color.skin_text3, R.color.skin_text4, R.color.skin_text5,
				R.color.skin_text6, R.color.skin_text7, R.color.skin_text8,
				R.color.skin_text9, R.color.skin_text10 };
		SharedPreferences preferences = getSharedPreferences("change_skin",Activity.MODE_PRIVATE);
		int selecte2 = preferences.getInt("change_skin_skin", 0);
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		// Same skin mapping as the message list: 9 and 8 pick the two title drawables, and other
		// values index the colour array.
		if (selecte2 == 9) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin10", "drawable", getPackageName()));
		} else if (selecte2 == 8) {
			rlTitle.setBackgroundResource(getResources().getIdentifier(
					"ic_title_skin9", "drawable", getPackageName()));
		} else {
			rlTitle.setBackgroundColor(getResources().getColor(imgId[selecte2]));
		}
		tvTitle = (TextView) findViewById(R.id.tvTitleLeft);
		btnTitleLeft = (LinearLayout) findViewById(R.id.btnTitleLeft);
		// Reads the same preference as selecte2.
		int skinSelecte = getSharedPreferences("change_skin", MODE_PRIVATE).getInt(
				"change_skin_skin", 0);
		// Skin 0 keeps the layout's default button background; skin 2, for example, loads
		// btn_title_right_selector3.
		if (skinSelecte > 0) {
			btnTitleLeft.setBackgroundResource(getResources().getIdentifier(
					"btn_title_right_selector" + (skinSelecte + 1),
					"drawable", getPackageName()));
		}
		btnTitleLeft.setOnClickListener(this);

		findViewById(R.id.btnTitleRight).setVisibility(View.GONE);

		rlVoice = (LinearLayout) findViewById(R.id.rlVoice);
		rlShake = (LinearLayout) findViewById(R.id.rlShake);

		// Both rows use the same inner ids tv and cb, so each view is looked up inside its own row
		// container instead of the whole layout.
		tvVoice = (TextView) rlVoice.findViewById(R.id.tv);
		tvShake = (TextView) rlShake.findViewById(R.id.tv);

		cbVoice = (CheckBox) rlVoice.findViewById(R.id.cb);
		cbShake = (CheckBox) rlShake.findViewById(R.id.cb);

		rbAll = (RadioButton) findViewById(R.id.rbAll);
		rbNight = (RadioButton) findViewById(R.id.rbNight);
		rbClose = (RadioButton) findViewById(R.id.rbClose);
		// 设置默认选择
		int disturbId = PreManager.instance(mContext).getMsgDisturb();
		// Stored value 0 checks rbClose, 12 checks rbNight and 24 checks rbAll; any other value
		// leaves none of them checked.
		switch (disturbId) {
		case 0:
			rbClose.setChecked(true);
			break;
		case 12:
			rbNight.setChecked(true);
			break;
		case 24:
			rbAll.setChecked(true);
			break;
		}
		rgMdgDisturb = (RadioGroup) findViewById(R.id.rgMdgDisturb);
		// The listener is registered only after the stored state has been restored, so that
		// restore does not write the value back.
		rgMdgDisturb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps each radio button to the value that the switch above reads back: rbAll 24,
				// rbNight 12 and rbClose 0.
				switch (checkedId) {
				case R.id.rbAll:
					PreManager.instance(mContext).setMsgDisturb(24);
					break;
				case R.id.rbNight:
					PreManager.instance(mContext).setMsgDisturb(12);
					break;
				case R.id.rbClose:
					PreManager.instance(mContext).setMsgDisturb(0);
					break;
				default:
					break;
				}
			}
		});

		// 设置默认选择
		cbVoice.setChecked(PreManager.instance(mContext).getMsgVoiceRemind());
		cbShake.setChecked(PreManager.instance(mContext).getMsgShakeRemind());
		// As with the radio group, these listeners are attached after the initial setChecked
		// calls, so only user toggles are saved.
		cbVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreManager.instance(mContext).setMsgVoiceRemind(isChecked);
			}
		});
		cbShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreManager.instance(mContext).setMsgShakeRemind(isChecked);
			}
		});
		initData();
	}

	private void initData() {
		tvTitle.setText(getResources().getString(R.string.msg_remind));

		tvVoice.setText(getResources().getString(R.string.voice));
		tvShake.setText(getResources().getString(R.string.shake));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTitleLeft:
			// Passes 3 to MainActivity.invoke and then finishes, so this screen is not left behind
			// on the back stack.
			MainActivity.invoke(this, 3);
			finish();
			break;
		default:
			break;
		}
	}
}
