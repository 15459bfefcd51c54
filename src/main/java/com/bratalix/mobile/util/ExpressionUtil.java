/*
 * Builds a SpannableString in which each regex match that names a known emoticon is drawn as its
 * image.
 */
package com.bratalix.mobile.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtil {

	/**
	 * Draws each emoticon name such as "[微笑]" that matches regex as its FaceExpressions image,
	 * size pixels square, the way EmoViewPagerBuilder inserts them. Unknown names stay text; a
	 * null text gives an empty string.
	 */
	public static SpannableString getExpressionString(Context context, String text, String regex, int size) {
		SpannableString spannableString = new SpannableString(text == null ? "" : text);
		Matcher matcher = Pattern.compile(regex).matcher(spannableString);
		while (matcher.find()) {
			String name = matcher.group();
			// Linear search of the name table; bounding by both arrays keeps a length mismatch
			// from indexing past either one.
			for (int i = 0; i < FaceExpressions.emoNames.length && i < FaceExpressions.emoImgs.length; i++) {
				if (FaceExpressions.emoNames[i].equals(name)) {
					Drawable drawable = context.getResources().getDrawable(FaceExpressions.emoImgs[i]);
					// Bounds must be set or the ImageSpan has no size; size by size keeps each
					// face square.
					drawable.setBounds(0, 0, size, size);
					// The span covers the whole match, so the name text is replaced on screen
					// while the string keeps it.
					spannableString.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
			}
		}
		return spannableString;
	}
}
