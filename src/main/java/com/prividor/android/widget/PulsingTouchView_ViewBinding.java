/*
 * Assigns the two circle views found by id in the source view to the target's fields, and clears
 * them on unbind.
 */
package com.prividor.android.widget;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class PulsingTouchView_ViewBinding implements Unbinder {
	private PulsingTouchView target;

	public PulsingTouchView_ViewBinding(PulsingTouchView target, View source) {
		this.target = target;

		// Throws if either id is missing or the view found is not an AppCompatImageView.
		target._touchCircle = Utils.findRequiredViewAsType(source, R.id.touch_circle, "field '_touchCircle'", AppCompatImageView.class);
		target._pulseCircle = Utils.findRequiredViewAsType(source, R.id.pulse_circle, "field '_pulseCircle'", AppCompatImageView.class);
	}

	@Override
	public void unbind() {
		PulsingTouchView target = this.target;
		// A second unbind throws, because the first one nulls target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target._touchCircle = null;
		target._pulseCircle = null;
	}
}
