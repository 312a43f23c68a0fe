/*
 * Draws two translucent circles that follow a point set by moveTo, with the outer pulse circle's
 * scale driven by a Rebound spring. setPulseLevel turns a level into a spring target between 0 and
 * 1, and the listener maps the spring's current value to a scale from 1.8 to 20. When the spring
 * rests above 0 it is sent back to 0, so each level swells the pulse circle and lets it fall back.
 * Views and spring are set up on attach, and the spring's listeners are removed on detach.
 */
package com.prividor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prividor.android.R;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

public class PulsingTouchView extends RelativeLayout {

	@BindView(R.id.touch_circle) AppCompatImageView _touchCircle;
	@BindView(R.id.pulse_circle) AppCompatImageView _pulseCircle;

	private Spring spring;

	public PulsingTouchView(Context context) {
		super(context);
		inflateLayout(context);
	}

	public PulsingTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}

	public PulsingTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflateLayout(context);
	}

	public AppCompatImageView getPulseCircle() {
		return _pulseCircle;
	}

	public AppCompatImageView getTouchCircle() {
		return _touchCircle;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The circle fields and the spring stay null until attach. A spring given earlier through
		// setSpring is replaced here.
		ButterKnife.bind(this);
		configureCircles();
		setupSpring();
	}

	@Override
	protected void onDetachedFromWindow() {
		spring.removeAllListeners();
		super.onDetachedFromWindow();
	}

    public void setSpring(Spring spring) {
        this.spring = spring;
    }

	public void moveTo(float x, float y) {
		centerView(_touchCircle, x, y);
		centerView(_pulseCircle, x, y);
	}

	public void setPulseLevel(float value) {
		final float PULSE_SIZE_MIN = 1.8f;
		final float PULSE_SIZE_MAX=20.0f;

		// Maps 0..32767 onto 1.8..20 and back onto 0..1, so the end value equals value / 32767.
		// For example, 32767 gives 1.0, which the listener turns into scale 20, and 16383.5 gives
		// 0.5 and scale 10.9.
		float rawScaledValue = (float)(( value / 32767.0 ) * (PULSE_SIZE_MAX - PULSE_SIZE_MIN ) + PULSE_SIZE_MIN);

		if (rawScaledValue > 1.5f) {
			// Halts the current motion in place before the new target is set.
			spring.setAtRest();

			final double scaleOutValue = 1.0;
			final double mappedScaleValue = SpringUtil.mapValueFromRangeToRange(
					rawScaledValue,
					PULSE_SIZE_MIN,
					PULSE_SIZE_MAX,
					0,
					scaleOutValue);

			spring.setEndValue(mappedScaleValue);
		}
	}

	private void inflateLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pulsing_touch_view, this);
	}

	private void configureCircles() {
		this.setClipChildren(true);
		_touchCircle.getBackground().setAlpha(100);
		_touchCircle.setScaleX(1.8f);
		_touchCircle.setScaleY(1.8f);

		_pulseCircle.getBackground().setAlpha(60);
		_pulseCircle.setScaleX(1.8f);
		_pulseCircle.setScaleY(1.8f);
	}

	private void setupSpring() {
		SpringSystem mSpringSystem = SpringSystem.create();
		spring = mSpringSystem.createSpring();
		SpringConfig pulseSpringConfig = SpringConfig.fromOrigamiTensionAndFriction(200.0f, 9.0f);
		spring.setSpringConfig(pulseSpringConfig);

		spring.addListener(new SpringListener());
	}

	private void centerView(View view, float x, float y) {
		// Before layout the size is 0, so the view's corner rather than its center lands on the
		// point. The half size uses integer division, so a width of 101 shifts by 50.
		view.setX(x - view.getWidth() / 2);
		view.setY(y - view.getHeight() / 2);
	}


	private class SpringListener extends SimpleSpringListener {

		@Override
		public void onSpringUpdate(Spring spring) {
			float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(spring.getCurrentValue(), 0, 1, 1.8f, 20);

			_pulseCircle.setScaleX(mappedValue);
			_pulseCircle.setScaleY(mappedValue);
		}

		@Override
		public void onSpringAtRest(Spring spring) {
			// A pulse that settles above 0 is retargeted to 0, shrinking the circle back to 1.8;
			// it stops only on resting at exactly 0.
			if (spring.getCurrentValue() != 0) {
				PulsingTouchView.this.spring.setEndValue(0);
			}
		}

	}

}
