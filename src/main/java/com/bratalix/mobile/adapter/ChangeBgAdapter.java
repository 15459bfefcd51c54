/*
 * Reuses the skin grid with its own preference key and selection mark, so the background choice is
 * stored apart from the skin choice.
 */
package com.bratalix.mobile.adapter;

import android.content.Context;

import com.bratalix.mobile.R;

/**
 * Grid of chat backgrounds: the skin grid keyed on "change_skin_talk_bg".
 */
public class ChangeBgAdapter extends ChangeSkinAdapter {

	public ChangeBgAdapter(Context context, int[] imgIds) {
		super(context, imgIds, "change_skin_talk_bg", R.drawable.ic_talk_selecte);
	}
}
