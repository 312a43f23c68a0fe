/*
 * Binds MeetingsFragment._noEventsView to the meetings_no_events view of the inflated layout and
 * fails if that view is absent. It clears the field on unbind, and a second unbind throws because
 * the target has already been nulled.
 */
package com.prividor.android.meetings;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class MeetingsFragment_ViewBinding implements Unbinder {
  private MeetingsFragment target;

  public MeetingsFragment_ViewBinding(MeetingsFragment target, View source) {
    this.target = target;

    target._noEventsView = Utils.findRequiredView(source, R.id.meetings_no_events, "field '_noEventsView'");
  }

  @Override
  public void unbind() {
    MeetingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._noEventsView = null;
  }
}
