/*
 * Shows the stored Salesforce account name beside a fixed icon and label, and lets the user remove
 * it. A disconnect tap opens a confirm dialog through the child fragment manager. The fragment is
 * that dialog's PositiveListener, so a confirm shows the progress bar and asks the app to delete
 * the account. The fragment is registered on the app event bus only from onResume to onPause, and
 * the result event either toasts and finishes the activity or hides progress and shows an error
 * toast.
 */
package com.prividor.android.salesforce;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.activity.ToolbarActivity;
import com.prividor.android.exceptions.PrividorException;

import app.media.failure.SalesforceAccountResult;
import app.util.MessageDialogFragment;
import app.util.ErrorDialogs;
import app.util.ProgressBarStyler;
import app.util.Toaster;

/**
 * Shows the connected Salesforce account and disconnects it after a confirmation dialog. The
 * result of the removal arrives later as a SalesforceAccountResult event.
 */
public class SalesforceAccountFragment extends BaseFragment
    implements MessageDialogFragment.PositiveListener {

  /**
   * ButterKnife.bind in onCreateView fills these fields and the unbinder sets them back to null in
   * onDestroyView, so they are usable only while the view exists.
   */
  @BindView(R.id.fileProvider_serviceIcon) ImageView _serviceIconView;
  @BindView(R.id.fileProvider_serviceName) TextView _serviceNameView;
  @BindView(R.id.fileProvider_name) TextView _accountNameTextView;
  @BindView(R.id.fileProvider_disconnectButton) Button _disconnectButton;
  @BindView(R.id.fileProvider_progressBar) ProgressBar _progressBar;

  private Unbinder unbinder;

  @OnClick(R.id.fileProvider_disconnectButton)
  public void onClickDisconnectAccount() {
    showDisconnectConfirmDialog();
  }

  /**
   * The progress bar stays visible until a SalesforceAccountResult event reports how the removal ended.
   */
  private void disconnectAccount() {
    showProgress();
    getApp().deleteSalesforceAccount();
  }

  private void showDisconnectConfirmDialog() {
    final MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder(getActivity());
    builder.setTitle(R.string.fileProvider_disconnectDialog_title);
    builder.setMessage(R.string.salesforce_disconnectDialog_message);
    builder.setNegativeButton(R.string.cancel);
    builder.setPositiveButton(R.string.fileProvider_disconnectDialog_ok);
    builder.setCanceledOnTouchOutside(true);
    // Going through the child fragment manager ties the dialog to this fragment rather than to the
    // activity.
    builder.create().show(getChildFragmentManager(), MessageDialogFragment.TAG);
  }

  @Override
  public void onPositiveClick(DialogFragment dialog) {
    disconnectAccount();
  }

  private void bindAccountInfo() {
    _serviceIconView.setImageResource(R.drawable.salesforce_settings);
    _serviceNameView.setText(R.string.salesforce);
    // The name is read from the store once, when the view is created, and is not refreshed while
    // the view lives.
    _accountNameTextView.setText(getStore().getSalesforceAccount());
  }

  public void resetProgress() {
    // Styles the bar once, then hides it with progress 0 so the screen opens with no spinner.
    ProgressBarStyler.styleProgressBar(_progressBar);
    hideProgress();
  }

  public void hideProgress() {
    // INVISIBLE keeps the bar's layout space, unlike the GONE used by the auth fragment.
    _progressBar.setVisibility(View.INVISIBLE);
    _progressBar.setProgress(0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_file_provider, container, false);
    // Binding has to come before bindAccountInfo and resetProgress, which both use the bound
    // views.
    unbinder = ButterKnife.bind(this, view);

    bindAccountInfo();
    resetProgress();

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unbinder.unbind();
  }

  @Override public void onPause() {
    getApp().getEventBus().unregister(this);
    super.onPause();
  }

  @Override public void onResume() {
    super.onResume();
    getApp().getEventBus().register(this);
    // The cast assumes a ToolbarActivity host, and getActivity can return null, hence the check.
    final ToolbarActivity activity = (ToolbarActivity) getActivity();

    if (activity != null) {
      activity.setToolbarTitleRes(R.string.salesforce);
    }
  }

  // event handlers

  public void onEventMainThread(SalesforceAccountResult event) {
    // Success means no exception and no stored account. An event with no exception while an
    // account is still stored matches neither branch, so the progress bar stays shown.
    if (event.getException() == null && getStore().getSalesforceAccount() == null) {
      onDisconnectSuccess();
    } else if (event.getException() != null) {
      showDisconnectError(event.getException());
    }
  }

  // ui for disconnect

  public void showProgress() {
    _progressBar.setVisibility(View.VISIBLE);
  }

  public void onDisconnectSuccess() {
    // Returns early unless isContentReady() holds, because the lines below use the bound progress
    // bar and the activity.
    if (!isContentReady()) {
      return;
    }

    final Activity activity = getActivity();

    hideProgress();
    Toaster.showShortToastRes(activity, R.string.fileProvider_disconnect_success_message);

    activity.finish();
  }

  public void showDisconnectError(PrividorException ex) {
    if (!isContentReady()) {
      return;
    }

    hideProgress();
    // The toast is built from the exception and the disconnect failure string, and the screen
    // stays open with the disconnect button still available.
    ErrorDialogs.showErrorToast(getActivity(), ex, R.string.fileProvider_disconnect_failure_message);
  }
}
