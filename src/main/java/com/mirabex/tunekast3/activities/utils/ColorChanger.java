package com.mirabex.tunekast3.activities.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

public class ColorChanger {

	/**
	 * A drawable of one color whose chosen corners are rounded by radius (in pixels).
	 */
	public static GradientDrawable buildRoundedDrawable(Context context, float radius, int color,
			boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
		float tl = topLeft ? radius : 0f;
		float tr = topRight ? radius : 0f;
		float br = bottomRight ? radius : 0f;
		float bl = bottomLeft ? radius : 0f;
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		// GradientDrawable takes an x and a y radius per corner, in the order top-left, top-right,
		// bottom-right, bottom-left, so each value appears twice.
		drawable.setCornerRadii(new float[] { tl, tl, tr, tr, br, br, bl, bl });
		return drawable;
	}
}
