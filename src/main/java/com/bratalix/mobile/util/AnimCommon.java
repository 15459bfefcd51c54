/*
 * Holds the push-left-out and push-right-in animation resource ids as shared static values.
 */
package com.bratalix.mobile.util;

import com.bratalix.mobile.R;

public class AnimCommon {
	public static int out = R.anim.common_push_left_out;
	public static int in = R.anim.common_push_right_in;
}
