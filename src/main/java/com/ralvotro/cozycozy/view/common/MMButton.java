/*
 * Gives buttons a flat fill with a border that the button draws itself.
 */
package com.ralvotro.cozycozy.view.common;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.ralvotro.cozycozy.common.Constants;

/**
 * The app's button: setBackgroundColor paints a flat fill framed by a thin border in
 * Constants.ButtonBorderColor.
 */
public class MMButton extends Button {

	public MMButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MMButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setBackgroundColor(int color) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(color);
		// The border is one dp rounded to whole pixels and never below one: density 1.5 gives 2 px
		// and density 0.75 gives 1 px. setBackground replaces the whole background drawable.
		int border = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
		background.setStroke(border, Constants.ButtonBorderColor);
		setBackground(background);
	}
}
