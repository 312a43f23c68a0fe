/*
 * Fills SalesforceAccountFragment's view fields from an inflated layout and wires the disconnect
 * button to onClickDisconnectAccount. The constructor looks up each required view by id and fails
 * if one is missing or has the wrong type. unbind sets the fields to null and removes the click
 * listener, and a second unbind throws IllegalStateException.
 */
package com.prividor.android.salesforce;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class SalesforceAccountFragment_ViewBinding implements Unbinder {
  private SalesforceAccountFragment target;

  /**
   * Kept so that unbind can remove the click listener from the same view it was set on.
   */
  private View disconnectButtonView;

  public SalesforceAccountFragment_ViewBinding(final SalesforceAccountFragment target, View source) {
    this.target = target;

    View view;
    target._serviceIconView = Utils.findRequiredViewAsType(source, R.id.fileProvider_serviceIcon, "field '_serviceIconView'", ImageView.class);
    target._serviceNameView = Utils.findRequiredViewAsType(source, R.id.fileProvider_serviceName, "field '_serviceNameView'", TextView.class);
    target._accountNameTextView = Utils.findRequiredViewAsType(source, R.id.fileProvider_name, "field '_accountNameTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.fileProvider_disconnectButton, "field '_disconnectButton' and method 'onClickDisconnectAccount'");
    target._disconnectButton = Utils.castView(view, R.id.fileProvider_disconnectButton, "field '_disconnectButton'", Button.class);
    disconnectButtonView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap opens only one confirm
    // dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickDisconnectAccount();
      }
    });
    target._progressBar = Utils.findRequiredViewAsType(source, R.id.fileProvider_progressBar, "field '_progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    SalesforceAccountFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields are cleared is what makes a second unbind fail the check
    // above.
    this.target = null;

    target._serviceIconView = null;
    target._serviceNameView = null;
    target._accountNameTextView = null;
    target._disconnectButton = null;
    target._progressBar = null;

    disconnectButtonView.setOnClickListener(null);
    disconnectButtonView = null;
  }
}
