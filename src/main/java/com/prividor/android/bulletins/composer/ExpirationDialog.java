/*
 * Dialog that lets the user choose an expiry time for a bulletin or choose none, using two tabs:
 * one shows a date picker and the other shows a no-expiration view. Tab switches and date changes
 * push a value through the emitter that expirationEvents installs, with milliseconds for a date
 * and null for none. Values are delivered only while someone is subscribed to expirationEvents.
 * onCreateDialog binds the views before the setup methods, which use them.
 */
package com.prividor.android.bulletins.composer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.material.tabs.TabLayout;

import app.model2.BulletinInfo;

import java.util.Calendar;
import java.util.Date;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;

public class ExpirationDialog extends DialogFragment {
  @BindView(R.id.date_picker) SingleDateAndTimePicker _datePicker;
  @BindView(R.id.no_expiration) LinearLayout _noExpirationView;
  @BindView(R.id.expiration_tabs) TabLayout _tabs;

  /**
   * Expiry in epoch milliseconds; null means the bulletin never expires. It also picks the opening
   * tab.
   */
  private Long selectedExpiration;
  private Emitter<Long> emitter;
  private static final int DATE_TAB = 0;
  private static final int NO_EXPIRATION_TAB = 1;
  private Unbinder unbinder;

  static ExpirationDialog newInstance(Long selectedExpiration) {
    ExpirationDialog dialog = new ExpirationDialog();
    dialog.setSelectedExpiration(selectedExpiration);
    return dialog;
  }

  private void setSelectedExpiration(Long selectedExpiration) {
    this.selectedExpiration = selectedExpiration;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setPositiveButton("OK", (dialog, which) -> {
          dismiss();
        });
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.dialog_bulletin_expiration, null);
    // This must come before setupTabs and setupDatePicker, because both read the bound fields.
    unbinder = ButterKnife.bind(this, dialogView);

    setupTabs();
    setupDatePicker();

    builder.setView(dialogView);

    return builder.create();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Clears the bound fields, so no listener may use them after the view is destroyed.
    unbinder.unbind();
  }

  private Calendar now() {
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());

    return now;
  }

  private void setupDatePicker() {
    Calendar initialExpiry = Calendar.getInstance();

    // If an expiry was passed in, the picker opens on it; otherwise it opens on the default from
    // BulletinInfo.defaultExpiry.
    if (selectedExpiration != null) {
      initialExpiry.setTimeInMillis(selectedExpiration);
    } else {
      initialExpiry = BulletinInfo.defaultExpiry();
    }

    // The lower limit is the moment the dialog is built, and the picker moves in 1-minute steps.
    _datePicker.setMinDate(now().getTime());
    _datePicker.setStepMinutes(1);
    _datePicker.selectDate(initialExpiry);
    _datePicker.setListener((displayed, date) -> onDateChanged(date));
  }

  private void setupTabs() {
    _tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        switch(tab.getPosition()) {
          case DATE_TAB:
            _noExpirationView.setVisibility(View.INVISIBLE);
            _datePicker.setVisibility(View.VISIBLE);
            emitSelectedDate();
            break;
          case NO_EXPIRATION_TAB:
            _datePicker.setVisibility(View.INVISIBLE);
            _noExpirationView.setVisibility(View.VISIBLE);
            emitNoExpiration();
            break;
        }
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    });

    // A null expiry opens on the no-expiration tab (index 1); any value opens on the date tab
    // (index 0).
    int initialTab = selectedExpiration == null ? NO_EXPIRATION_TAB : DATE_TAB;

    TabLayout.Tab tab = _tabs.getTabAt(initialTab);
    tab.select();
  }

  private void onDateChanged(final Date date) {
    // Snap back to the present if a past date was picked
    if (date.getTime() < now().getTimeInMillis()) {
      _datePicker.selectDate(now());
    }

    // This reads the picker again, not the date argument, so after a snap back the current time is
    // what gets emitted.
    emitSelectedDate();
  }

  private void emitExpiration(Long dateMs) {
    // Values produced before subscription or after unsubscription are dropped.
    if (emitter == null) {
      return;
    }

    emitter.onNext(dateMs);
  }

  private void emitSelectedDate() {
    emitExpiration(_datePicker.getDate().getTime());
  }

  private void emitNoExpiration() {
    emitExpiration(null);
  }

  /**
   * Each subscription replaces the single emitter field. BUFFER queues values that arrive faster
   * than the subscriber requests them. Unsubscribing clears the field so later events are dropped.
   */
  Observable<Long> expirationEvents() {
    return Observable.create(
        (Action1<Emitter<Long>>) emitter -> this.emitter = emitter,
        Emitter.BackpressureMode.BUFFER)
      .doOnUnsubscribe(new Action0() {
        @Override
        public void call() {
          emitter = null;
        }
      });
  }
}
