package com.mirabex.tunekast3.ui.utils;

import android.graphics.Typeface;

/**
 * A typeface with the scale its text sizes are multiplied by.
 */
public class CustomFont {

	private final Typeface typeface;
	private final float scale;

	public CustomFont(Typeface typeface, float scale) {
		this.typeface = typeface;
		this.scale = scale;
	}

	public Typeface getTypeface() {
		return this.typeface;
	}

	/**
	 * 1.0 keeps text sizes as they are; MainActivity takes the value from fontScale.
	 */
	public float getScale() {
		return this.scale;
	}
}
