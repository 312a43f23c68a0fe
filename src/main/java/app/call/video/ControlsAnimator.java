/*
 * Animates a view's height to show or hide it. collapse shrinks the view from its measured height
 * to zero and then sets it to GONE. expand measures the view's natural height at its parent's
 * width and grows it from one pixel to that height. isCollapsed lets callers choose which of the
 * two to run. On every frame, both animations write the animated value into the view's own layout
 * params and request a layout, so the parent reflows around the view as it moves.
 */
package app.call.video;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class ControlsAnimator {

	public static boolean isCollapsed(View controlContainer) {
		// A height of ten pixels or less counts as collapsed, so a view left a few pixels tall is
		// still treated as closed.
		return controlContainer.getMeasuredHeight() <= 10 || controlContainer.getVisibility() == View.GONE;
	}

	public static void collapse(final View view) {
		Log.d("Controls Animator", " collapse called with controls height : "+view.getMeasuredHeight());

		ValueAnimator animator = ValueAnimator.ofInt(view.getMeasuredHeight(), 0);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int val = (Integer)valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.height = val;
				view.requestLayout();
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Hiding the view only after its height reaches zero keeps the shrink visible, and
				// GONE then makes isCollapsed true whatever the measured height is.
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationRepeat(Animator animator) {}

		});

		animator.setDuration(500);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.start();

	}

	public static void expand(final View view) {
		Log.d("Controls Animator", " expand called with controls height : "+view.getMeasuredHeight());

		// Measuring at the parent's exact width with an UNSPECIFIED height gives the height the
		// view wants once it is fully open. The parent must be a View that has already been laid
		// out, because its width is read here.
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = view.getMeasuredHeight();

		// Shrinking the view before making it visible stops it from showing at full height for one
		// frame.
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);

		ValueAnimator animator = ValueAnimator.ofInt(1, targetHeight);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int val = (Integer)valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
				layoutParams.height = val;
				view.requestLayout();
			}
		});

		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Going back to WRAP_CONTENT lets the view follow later changes to its contents
				// instead of staying fixed at the measured target.
				view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}

			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationRepeat(Animator animator) {}

		});

		animator.setDuration(500);
		animator.setInterpolator(new LinearInterpolator());
		animator.start();

	}

}
