/*
 * Gives every screen one loading dialog and one reusable dialog of up to four buttons, both
 * attached to the top activity of any activity group. showBtnDialog labels and shows the buttons
 * with this activity as their click listener. onClick closes the dialog and then calls the
 * matching onclickBtn hook, which subclasses override. customProgressDialog is created in
 * onCreate, so showLoading needs onCreate to have run first.
 */
package com.bratalix.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.andruby.logutils.FLog;

/**
 * Base of the app's screens: mContext, the loading dialog, and the button dialog whose buttons
 * (R.id.btn_dialog1..4) come back to onClick and from there to onclickBtn1..4.
 */
public class BaseActivity extends Activity implements View.OnClickListener {
	private static final String LOG_TAG = "BaseActivity";
	/**
	 * labels[i] goes to DIALOG_BUTTON_IDS[i], so a two-label call shows btn_dialog1 and
	 * btn_dialog2 and hides the other two.
	 */
	private static final int[] DIALOG_BUTTON_IDS = {R.id.btn_dialog1, R.id.btn_dialog2, R.id.btn_dialog3,
			R.id.btn_dialog4};

	/**
	 * Refers to this same instance, so inner classes in subclasses can pass it where a Context is
	 * needed.
	 */
	protected BaseActivity mContext = this;
	protected ProgressDialog customProgressDialog;
	private Dialog mBtnDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built on the top activity of the group, for the same reason given at getDialogOwner.
		customProgressDialog = new ProgressDialog(getDialogOwner());
	}

	/**
	 * A tab child has no window of its own to attach a dialog to, so dialogs are built on the
	 * activity at the top of the group.
	 */
	private Activity getDialogOwner() {
		Activity activity = this;
		// Climbs parent by parent until it reaches an activity with no parent; a standalone
		// activity returns itself at once.
		while (activity.isChild()) {
			activity = activity.getParent();
		}
		return activity;
	}

	public void showLoading() {
		// Skips show when the dialog is already visible, so repeated calls do not stack.
		if (!customProgressDialog.isShowing()) {
			customProgressDialog.show();
		}
	}

	public void dismissLoading() {
		if (customProgressDialog != null && customProgressDialog.isShowing()) {
			try {
				customProgressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// The window is already gone (called while the activity is destroyed).
				FLog.e(LOG_TAG, e, "dismissLoading");
			}
		}
	}

	/**
	 * Shows one button per label (two to four); their clicks come to this activity's onClick.
	 */
	public void showBtnDialog(String[] labels) {
		// Built once and reused; later calls only relabel the buttons and show the dialog again.
		if (mBtnDialog == null) {
			mBtnDialog = new Dialog(getDialogOwner());
			mBtnDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mBtnDialog.setContentView(R.layout.dialog_view);
		}
		for (int i = 0; i < DIALOG_BUTTON_IDS.length; i++) {
			Button button = (Button) mBtnDialog.findViewById(DIALOG_BUTTON_IDS[i]);
			// Labels past the fourth are ignored, and buttons past the label count are hidden; an
			// empty array shows a dialog with no visible buttons.
			if (i < labels.length) {
				button.setText(labels[i]);
				button.setOnClickListener(this);
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
		mBtnDialog.show();
	}

	private void dismissBtnDialog() {
		if (mBtnDialog != null && mBtnDialog.isShowing()) {
			mBtnDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dialog1:
			// The dialog closes before the hook runs, so a hook that opens the dialog again is not
			// closed straight after.
			dismissBtnDialog();
			onclickBtn1();
			break;
		case R.id.btn_dialog2:
			dismissBtnDialog();
			onclickBtn2();
			break;
		case R.id.btn_dialog3:
			dismissBtnDialog();
			onclickBtn3();
			break;
		case R.id.btn_dialog4:
			dismissBtnDialog();
			onclickBtn4();
			break;
		default:
			break;
		}
	}

	/**
	 * Empty by default; a subclass overrides the hooks for the buttons it labels.
	 */
	public void onclickBtn1() {
	}

	public void onclickBtn2() {
	}

	public void onclickBtn3() {
	}

	public void onclickBtn4() {
	}
}
