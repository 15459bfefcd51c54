/*
 * Unstored display item with a field of type R.drawable plus content, moon and day strings.
 */
package com.bratalix.mobile.data;

import com.bratalix.mobile.R;

public class Remember {
	public R.drawable photo;
	public String content;
	public String moon;
	public String day;
}
