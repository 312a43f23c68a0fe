/*
 * Builds and runs property animations on views: a scale pulse, an alpha fade, a damped horizontal
 * shake, vertical slides, and a swap in which one view shrinks away before another scales in. Each
 * public static method starts its animator itself, and all of them except bounce return it so the
 * caller can cancel it or attach listeners. scaleIn and scaleOut only build their sets, which
 * scaleTransition chains and starts. The file also holds a listener base with empty callbacks for
 * view Animation, and WidthAnimation, which resizes a view's layout width on every frame.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

public class Animations {
    public static void bounce(View target) {
        // Scale goes 1 → 1.3 → 1, so the view ends at its original size; play().with() runs the X
        // and Y animators in step.
        ObjectAnimator oaY = ObjectAnimator.ofFloat(target, "scaleY", 1f, 1.3f, 1f);
        ObjectAnimator oaX = ObjectAnimator.ofFloat(target, "scaleX", 1f, 1.3f, 1f);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.play(oaY).with(oaX);
        animSetXY.setDuration(600);
        animSetXY.setInterpolator(new OvershootInterpolator());
        // With the 500 ms delay and the 600 ms duration, the pulse ends about 1.1 s after the
        // call.
        animSetXY.setStartDelay(500);

        animSetXY.start();
    }

    public static AnimatorSet fadeInOut(View target) {
        ObjectAnimator alphaUpAnimation = ObjectAnimator.ofFloat(target, "alpha", 0.0f, 0.7f);
        ObjectAnimator alphaDownAnimation = ObjectAnimator.ofFloat(target, "alpha", 0.7f, 0.0f);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.play(alphaUpAnimation).with(alphaDownAnimation);
        animSetXY.setDuration(150);
        animSetXY.setInterpolator(new OvershootInterpolator());

        animSetXY.start();
        // The returned set is already running.
        return animSetXY;
    }

    private static AnimatorSet scaleIn(final View target) {
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Scale and visibility are set only when this set starts, so in scaleTransition
                // the incoming view stays hidden while the outgoing one shrinks.
                target.setScaleX(0);
                target.setScaleY(0);
                target.setVisibility(View.VISIBLE);
            }
        });

        // The keyframes 1 → 1.05 → 1.025 → 1 give a slight swell that settles back to full size.
        ObjectAnimator oaY = ObjectAnimator.ofFloat(target, "scaleY", 1f, 1.05f, 1.025f, 1f);
        ObjectAnimator oaX = ObjectAnimator.ofFloat(target, "scaleX", 1f, 1.05f, 1.025f, 1f);

        animSetXY.play(oaY).with(oaX);
        animSetXY.setDuration(400);
        animSetXY.setInterpolator(new OvershootInterpolator());

        return animSetXY;
    }

    private static AnimatorSet scaleOut(final View target) {
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                target.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE hides the view, and resetting scale to 1 lets it be shown again later at
                // normal size without another animation.
                target.setVisibility(View.GONE);
                target.setScaleX(1);
                target.setScaleY(1);
            }
        });

        ObjectAnimator oaY = ObjectAnimator.ofFloat(target, "scaleY", 1f, 0f);
        ObjectAnimator oaX = ObjectAnimator.ofFloat(target, "scaleX", 1f, 0f);
        animSetXY.playTogether(oaY, oaX);
        animSetXY.setDuration(150);
        animSetXY.setStartDelay(100);

        return animSetXY;
    }

    public static AnimatorSet shake(View target) {
        // 30 dp is converted to pixels so the shake covers the same physical distance on any
        // screen density.
        float delta = DisplayUtils.dpToPx(30);

        // Each animator gives only an end value, so each step starts from the translationX the
        // previous one left. With delta 90 px (density 3.0) the view moves to 90, -63, 36, -9 and
        // then 0. setDuration on the set applies to each of the five steps, so the shake takes 500
        // ms.
        ObjectAnimator animLeft = ObjectAnimator.ofFloat(target, "translationX", delta);
        ObjectAnimator animMiddle1 = ObjectAnimator.ofFloat(target, "translationX", (float) (-delta * 0.7));
        ObjectAnimator animRight = ObjectAnimator.ofFloat(target, "translationX", (float) (delta * 0.4));
        ObjectAnimator animMiddle2 = ObjectAnimator.ofFloat(target, "translationX", (float) (-delta * 0.1));
        ObjectAnimator animNormal = ObjectAnimator.ofFloat(target, "translationX", 0F);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playSequentially(animLeft, animMiddle1, animRight, animMiddle2, animNormal);
        animSetXY.setDuration(100);
        animSetXY.start();

        return animSetXY;
    }

    public static AnimatorSet slideOut(View target1, View target2, AnimatorListenerAdapter listener, int translationY, int duration, int startDelay) {
        // translationY is absolute, so both views move to -translationY from their laid-out
        // position, not by that amount.
        ObjectAnimator animationUp = ObjectAnimator.ofFloat(target1, "translationY", -translationY);
        ObjectAnimator animationDown = ObjectAnimator.ofFloat(target2, "translationY", -translationY);

        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(animationUp, animationDown);
        if (listener != null) {
            animSetXY.addListener(listener);
        }
        animSetXY.setStartDelay(startDelay);
        animSetXY.setDuration(duration);
        animSetXY.start();

        return animSetXY;
    }

    public static AnimatorSet slideIn(View target1, View target2, AnimatorListenerAdapter listener, int duration) {
        // Returns both views to translationY 0, their laid-out position, which undoes slideOut.
        ObjectAnimator animationUp = ObjectAnimator.ofFloat(target1, "translationY", 0);
        ObjectAnimator animationDown = ObjectAnimator.ofFloat(target2, "translationY", 0);

        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(animationUp, animationDown);

        if (listener != null) {
            animSetXY.addListener(listener);
        }

        animSetXY.setDuration(duration);
        animSetXY.start();

        return animSetXY;
    }

    public static AnimatorSet scaleTransition(View target1, View target2, AnimatorListenerAdapter listener) {
        // The outgoing set takes 100 ms of delay plus 150 ms, then the incoming set takes 400 ms.
        AnimatorSet fadeOut = scaleOut(target1);
        AnimatorSet fadeIn = scaleIn(target2);

        AnimatorSet result = new AnimatorSet();
        result.playSequentially(fadeOut, fadeIn);

        if (listener != null) {
            // The listener sits on the outer set, so its end callback fires only after both steps
            // have finished.
            result.addListener(listener);
        }

        result.start();

        return result;
    }

    public static ObjectAnimator slideTo(View target, int y, long duration, AnimatorListenerAdapter listener) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(target, "translationY", y);
        anim.addListener(listener);
        anim.setDuration(duration);
        anim.start();
        return anim;
    }

    /**
     * Subclasses only need to supply onAnimationEnd, because the other two callbacks do nothing.
     */
    public static abstract class EmptyAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationRepeat(Animation animation) {
            // do nothing in default implementation
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // do nothing in default implementation
        }
    }

    public static class WidthAnimation extends Animation {

        private int startWidth;
        private int targetWidth;

        private View target;

        public WidthAnimation(View target, int targetWidth) {
            this.target = target;
            this.targetWidth = targetWidth;
            // The start width is read here, so the view must already be laid out; otherwise
            // getWidth returns 0 and the animation grows from zero.
            startWidth = target.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
            // Linear interpolation; with startWidth 100 and targetWidth 300, interpolatedTime 0.5
            // gives 100 + (int)(200 × 0.5) = 200.
            layoutParams.width = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);
            // Changing the LayoutParams has no effect until a layout pass runs, so one is
            // requested on every frame.
            target.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Returning true tells the framework that this animation changes the view's bounds.
            return true;
        }
    }
}
