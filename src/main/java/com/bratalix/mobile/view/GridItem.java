/*
 * A checkable grid cell: an avatar with a check mark overlaid at its top right, and below it a
 * one-line name cut with an ellipsis. The checked state lives in mChecked and only changes the
 * check mark's image.
 */
package com.bratalix.mobile.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalix.mobile.R;
import com.bratalix.mobile.util.Utils;

/**
 * A cell of the child pickers' grids: rounded avatar with a check mark in its corner, and the
 * name below.
 */
public class GridItem extends LinearLayout implements Checkable {
	/**
	 * Avatar side in dp, turned into pixels in the constructor and used for both width and height.
	 */
	private static final int HEAD_SIZE_DP = 56;

	private RoundAngleImageView mHeadView;
	private ImageView mCheckView;
	private TextView mNameView;
	private boolean mChecked;

	public GridItem(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		FrameLayout head = new FrameLayout(context);
		mHeadView = new RoundAngleImageView(context);
		int size = Utils.dip2px(context, HEAD_SIZE_DP);
		head.addView(mHeadView, new FrameLayout.LayoutParams(size, size));
		mCheckView = new ImageView(context);
		head.addView(mCheckView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
		addView(head, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mNameView = new TextView(context);
		mNameView.setSingleLine(true);
		mNameView.setEllipsize(TextUtils.TruncateAt.END);
		addView(mNameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Gives the check view its unchecked image, since it has none until setChecked runs.
		setChecked(false);
	}

	/**
	 * Shows the avatar of fileKey over a default head. The callers pass either that head's
	 * drawable id (NoticeSelectChildAdapter) or the SNSPSex number (SelectChildListActivity);
	 * a value below the resource id range is taken as the sex.
	 */
	public void setImage(String fileKey, int head) {
		// Resource ids carry a non-zero package byte in their top 8 bits, so an id such as
		// 0x7f020001 >>> 24 gives 0x7f and is used as is. A small sex number such as 1 gives 0 and
		// goes through Utils.getDefaultHead.
		int resId = (head >>> 24) != 0 ? head : Utils.getDefaultHead(getContext(), head);
		mHeadView.setImageUrl(fileKey, resId);
	}

	public void settext(String name) {
		mNameView.setText(name);
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		// The check view is never hidden; only its drawable switches between the two states.
		mCheckView.setImageResource(checked ? R.drawable.grid_checked_selected : R.drawable.grid_checked_nomal);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}
}
