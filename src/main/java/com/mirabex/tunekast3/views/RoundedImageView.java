/*
 * Clips the ImageView's drawing to a rounded rectangle covering the whole view: setRadius stores
 * the corner radius and requests a redraw, and onDraw rebuilds the clip path before ImageView
 * draws its content.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose content is clipped to rounded corners.
 */
public class RoundedImageView extends ImageView {

	private float radius = 0f;
	private final Path clipPath = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setRadius(float radius) {
		this.radius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A radius of zero or less, which is the default, draws as a plain ImageView.
		if (radius > 0f) {
			clipPath.reset();
			// The rectangle is taken from the current width and height on every draw, so a resize
			// needs no extra step.
			clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
			canvas.clipPath(clipPath);
		}
		super.onDraw(canvas);
	}
}
