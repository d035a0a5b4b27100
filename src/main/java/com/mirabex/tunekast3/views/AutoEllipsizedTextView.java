package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows as many lines as its height holds and ends the last one with an ellipsis.
 */
public class AutoEllipsizedTextView extends TextView {

	public AutoEllipsizedTextView(Context context) {
		super(context);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public AutoEllipsizedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public AutoEllipsizedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Counts the whole lines that fit between the paddings. For example, h 100 with paddings
		// 10 and 10 and line height 24 gives 80 / 24 = 3. The max guards against a zero line
		// height.
		int lines = (h - getPaddingTop() - getPaddingBottom()) / Math.max(1, getLineHeight());
		// Never below one line, even when the view is shorter than a line.
		setMaxLines(Math.max(1, lines));
	}
}
