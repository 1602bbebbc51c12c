/*
 * Keeps a label's text within its width by shrinking the font. The starting size is read once in
 * the constructor, and each measure pass with a bounded width refits from that size, so the text
 * grows back when the width widens again.
 */
package com.ralvotro.cozycozy.view.common;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line label that shrinks its text size, from the size it was created with, until the text
 * fits the width it is measured at.
 */
public class FontFitTextView extends TextView {

	/**
	 * Lower bound in sp, converted to pixels on each fit; text still too wide at this size keeps
	 * it.
	 */
	private static final float MIN_TEXT_SIZE_SP = 8;

	private final float mMaxTextSize;

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0) {
			fitText(getText().toString(), width);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void fitText(String text, int width) {
		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		// Steps down one pixel per pass: with a 40 px start and text that fits at 33 px, seven
		// passes run, if the minimum lies lower.
		while (size > minSize && paint.measureText(text) > width) {
			size -= 1;
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
