/*
 * Shows a text followed by three dots that, while animating, appear in a repeating cycle of none,
 * one, two and three, advancing every 400 ms. All three dots stay in the string, and the hidden
 * ones get the transparent colour so the text keeps its length.
 */
package com.prividor.android.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prividor.android.R;

public class EllipsisTextView extends TextView {

	private static final int DOT_SPACING = 400;
	private static final int DOTS_STEP = 4;

	private boolean animating = false;
	private CharSequence baseText;
	private int dotStep = 0;
	private Runnable animationRunnable;

	public EllipsisTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean getAnimating() {
		return animating;
	}

	public CharSequence getBaseText() {
		return baseText;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the cycle so the runnable no longer reposts itself after the view leaves the
		// window.
		setAnimating(false);
		super.onDetachedFromWindow();
	}

	public void setAnimating(boolean animating) {
		// Ignoring a repeated value keeps a second start from posting another runnable that would
		// double the tick rate.
		if (this.animating == animating) return;

		this.animating = animating;

		if (animating) {
			startAnimation();
		} else {
			setText(withEllipsis(baseText));
		}
	}

	public void setBaseText(CharSequence baseText) {
		setText(withEllipsis(baseText));
		this.baseText = baseText;
		this.dotStep = 0;
	}

	private void startAnimation() {
		post(animationRunnable = new Runnable() {
			public void run() {
				if (animating && animationRunnable != null) {
					// For example, dotStep 6 gives 6 % 4 = 2 visible dots.
					int visibleDots = (dotStep % DOTS_STEP);
					setText(withDots(visibleDots, baseText));
					dotStep++;
					postDelayed(animationRunnable, DOT_SPACING);
				}
			}
		});
	}

	private SpannableString withEllipsis(CharSequence baseText) {
		return withDots(3, baseText);
	}

	private SpannableString withDots(int visibleDots, CharSequence baseText) {
		SpannableString text = new SpannableString(baseText + "...");

		if (visibleDots < 3) {
			// The span runs from the first hidden dot to the end. With base text abc and one
			// visible dot, it covers indices 4 and 5.
			text.setSpan(
					new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.prividor_transparent)),
					baseText.length() + visibleDots,
					text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return text;
	}

}
