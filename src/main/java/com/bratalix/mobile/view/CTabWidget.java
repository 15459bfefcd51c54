/*
 * A plain horizontal row with no behavior of its own; CTabHost gives each indicator an equal share
 * of its width.
 */
package com.bratalix.mobile.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The row of tab indicators of a CTabHost; child i is the indicator of tab i.
 */
public class CTabWidget extends LinearLayout {

	public CTabWidget(Context context) {
		super(context);
	}
}
