/*
 * Binds a GroupCallingConfirmationFragment to its inflated view. The constructor finds each
 * required view in source, stores it in the fragment's field, and sets listeners on four views
 * that call the fragment's click handlers. unbind undoes this, nulling the fields and removing the
 * listeners, and may run only once per binding.
 */
package com.prividor.android.calling;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

/**
 * Assigns the fragment's views and click handlers. The click targets are named by the numeric ids
 * of the fragment's @OnClick annotations; res/values/public.xml gives the layout's views those
 * values.
 */
public class GroupCallingConfirmationFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how unbind tells that it has already run.
   */
  private GroupCallingConfirmationFragment target;

  /**
   * The clickable views are kept so unbind can remove their listeners.
   */
  private View view2131297295;

  private View view2131297559;

  private View view2131297560;

  private View view2131297598;

  public GroupCallingConfirmationFragment_ViewBinding(final GroupCallingConfirmationFragment target, View source) {
    this.target = target;

    // One local is reused for each clickable view.
    View view;
    // findRequiredViewAsType throws if source has no view with this id or the view is of another
    // class; the quoted text names the field in that error.
    target._accessCodeLayout = Utils.findRequiredViewAsType(source, R.id.linearLayout_access_code_layout_container, "field '_accessCodeLayout'", LinearLayout.class);
    target._dialButton = Utils.findRequiredViewAsType(source, R.id.relativeLayout_dial_button, "field '_dialButton'", RelativeLayout.class);
    target._groupTitle = Utils.findRequiredViewAsType(source, R.id.pageTitle, "field '_groupTitle'", TextView.class);
    target._imageButtonClose = Utils.findRequiredViewAsType(source, R.id.toolbar_close_image, "field '_imageButtonClose'", ImageButton.class);
    target._linearLayoutGroupCallPhoneLocation = Utils.findRequiredViewAsType(source, R.id.linearLayout_group_call_phone_location, "field '_linearLayoutGroupCallPhoneLocation'", LinearLayout.class);
    target._subTitle = Utils.findRequiredViewAsType(source, R.id.textView_subtitle, "field '_subTitle'", TextView.class);
    target._textViewAccessCode = Utils.findRequiredViewAsType(source, R.id.textView_access_code, "field '_textViewAccessCode'", TextView.class);
    target._textViewDialButton = Utils.findRequiredViewAsType(source, R.id.textView_group_call_dial_text, "field '_textViewDialButton'", TextView.class);
    target._textViewLocation = Utils.findRequiredViewAsType(source, R.id.textView_location, "field '_textViewLocation'", TextView.class);
    target._textViewPhoneNumber = Utils.findRequiredViewAsType(source, R.id.textView_phone_number, "field '_textViewPhoneNumber'", TextView.class);
    target._textViewVoipPstnReminder = Utils.findRequiredViewAsType(source, R.id.textView_group_call_voip_pstn_reminder, "field '_textViewVoipPstnReminder'", TextView.class);
    target._textViewVoipRecommendation = Utils.findRequiredViewAsType(source, R.id.textView_group_call_voip_recommendation, "field '_textViewVoipRecommendation'", TextView.class);
    // The quoted text names the handler in the error thrown when no view has this id.
    view = Utils.findRequiredView(source, 2131297295, "method 'onClickDial'");
    view2131297295 = view;
    // DebouncingOnClickListener drops clicks that arrive before it re-enables itself, so clicks
    // landing together call the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDial();
      }
    });
    // Both the location and the phone number open the phone number choice.
    view = Utils.findRequiredView(source, 2131297559, "method 'onClickEditPhoneNumber'");
    view2131297559 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEditPhoneNumber();
      }
    });
    // The second view tied to onClickEditPhoneNumber has its own field, so unbind clears its
    // listener as well.
    view = Utils.findRequiredView(source, 2131297560, "method 'onClickEditPhoneNumber'");
    view2131297560 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEditPhoneNumber();
      }
    });
    view = Utils.findRequiredView(source, 2131297598, "method 'onClickToolbarClose'");
    view2131297598 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickToolbarClose();
      }
    });
  }

  @Override
  public void unbind() {
    GroupCallingConfirmationFragment target = this.target;
    // A second unbind fails here instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else, so any later call hits the check above.
    this.target = null;

    // The fragment's view fields are nulled so it keeps no views once unbound.
    target._accessCodeLayout = null;
    target._dialButton = null;
    target._groupTitle = null;
    target._imageButtonClose = null;
    target._linearLayoutGroupCallPhoneLocation = null;
    target._subTitle = null;
    target._textViewAccessCode = null;
    target._textViewDialButton = null;
    target._textViewLocation = null;
    target._textViewPhoneNumber = null;
    target._textViewVoipPstnReminder = null;
    target._textViewVoipRecommendation = null;

    // Each listener captures target, so removing it stops the views from keeping the fragment
    // reachable.
    view2131297295.setOnClickListener(null);
    view2131297295 = null;
    view2131297559.setOnClickListener(null);
    view2131297559 = null;
    view2131297560.setOnClickListener(null);
    view2131297560 = null;
    view2131297598.setOnClickListener(null);
    view2131297598 = null;
  }
}
