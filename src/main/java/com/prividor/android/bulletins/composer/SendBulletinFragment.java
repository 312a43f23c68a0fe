package com.prividor.android.bulletins.composer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;

import app.model2.BulletinInfo;
import app.rx.ApiSubscriber;

import rx.Emitter;
import rx.Observable;
import rx.Observer;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Fragment for reviewing and sending a composed bulletin.
 */
public class SendBulletinFragment extends BaseFragment {
  /**
   * Review-and-send step of the editor. It must be created through newInstance, because
   * restoreState reads the bundle without a null check and needs a bulletin under bulletinKey.
   */
  public static final String className = SendBulletinFragment.class.getName();

  private static final String bulletinKey = className + ".STATE_BULLETIN";
  private static final String organizationKey = className + ".STATE_ORGANIZATION_NAME";
  private static final String talkerKey = className + ".STATE_TALKER_NAME";
  private static final String isEditingKey = className + ".STATE_IS_EDITING";

  private SendBulletinView sendView;
  /**
   * Starts as the bulletin subtitle and is replaced by each name coming from sendRequests.
   */
  private String sentAs;
  /**
   * Expiration in epoch milliseconds. It may be null when neither the bulletin nor the dialog has
   * set one.
   */
  private Long expiresAt;
  private String organizationName;
  private String talkerName;
  /**
   * Set while changes() has a subscriber and null otherwise. emitChange drops events while it is
   * null.
   */
  private Emitter<SendBulletinEvent> bulletinEmitter;
  private CompositeSubscription subscriptions = new CompositeSubscription();

  public interface SendBulletinHost {
    void register(SendBulletinFragment fragment);
    void unregister(SendBulletinFragment fragment);
  }

  public static class SendBulletinEvent {
    String talkerName;
    Long expiresAt;

    public SendBulletinEvent(String talkerName, Long expiresAt) {
      this.talkerName = talkerName;
      this.expiresAt = expiresAt;
    }
  }

  /**
   * Restore the displayed bulletin state.
   */
  private void restoreState() {
    Bundle data = getArguments();
    boolean isEditing = data.getBoolean(isEditingKey, false);
    organizationName = data.getString(organizationKey);
    talkerName = data.getString(talkerKey);
    BulletinInfo bulletin = data.getParcelable(bulletinKey);
    sentAs = bulletin.getSubtitle();
    expiresAt = bulletin.getExpiresAt();

    sendView.bindDraft(bulletin, talkerName, organizationName, isEditing);
  }

  /**
   * Subscribe to the child view events and trigger the matching UI updates.
   */
  private void subscribeEvents() {
    // unsubscribeEvents only clears this CompositeSubscription, so it takes new subscriptions
    // again on resume.
    subscriptions.add(
        sendView.expirationClicks().subscribe(new ApiSubscriber<Void>() {
      @Override
      public void onNext(Void aVoid) {
        showExpirationDialog();
      }
    }));

    subscriptions.add(
        sendView.sendRequests().subscribe(new ApiSubscriber<String>() {
      @Override
      public void onNext(String talker) {
        // The chosen talker becomes sentAs and is re-emitted together with the current expiration.
        sentAs = talker;
        emitChange();
      }
    }));
  }

  /**
   * Unsubscribe from the view component events.
   */
  private void unsubscribeEvents() {
    subscriptions.clear();
  }

  /**
   * Observable for clicks on the Back button.
   */
  Observable<Void> sendClicks() {
    return sendView.backClicks();
  }

  /**
   * Emit information about the currently selected Sent As name as well as the expiration date
   * if one has been selected.
   */
  void emitChange() {
    // Read once, so the null check and onNext use the same reference even if unsubscription clears
    // the field in between.
    Observer<SendBulletinEvent> emitter = bulletinEmitter;
    if (emitter == null) {
      return;
    }

    SendBulletinEvent event = new SendBulletinEvent(sentAs, expiresAt);
    emitter.onNext(event);
  }

  /**
   * Create an observable for the {@link SendBulletinEvent} events.
   *
   * @return A new observable for changes to the bulletin draft.
   */
  Observable<SendBulletinEvent> changes() {
    // Only the latest subscriber receives events. Each subscription overwrites bulletinEmitter,
    // and any unsubscription clears it. BUFFER holds events the subscriber has not yet requested.
    return Observable.create(
      new Action1<Emitter<SendBulletinEvent>>() {
        @Override
        public void call(Emitter<SendBulletinEvent> emitter) {
          bulletinEmitter = emitter;
        }
      },
      Emitter.BackpressureMode.BUFFER)
      .doOnUnsubscribe(new Action0() {
        @Override
        public void call() {
          bulletinEmitter = null;
        }
      });
  }


  /**
   * Observable for clicks on the Edit button.
   *
   * @return Observable for the clicks on the Edit button.
   */
  Observable<Void> editClicks() {
    return sendView.sendClicks();
  }

  /**
   * Show the dialog to let the user choose an expiration date for the draft.
   */
  void showExpirationDialog() {
    // Each call creates a new dialog and a new subscription. An accepted value updates the field
    // and the view, then emits.
    ExpirationDialog dialog = ExpirationDialog.newInstance(expiresAt);
    dialog.show(getActivity().getFragmentManager(), "dialog");

    // Listen for when the user accepts the dialog and update our current expiration date.
    dialog.expirationEvents().subscribe(new ApiSubscriber<Long>() {
      @Override
      public void onNext(Long expirationMillis) {
        expiresAt = expirationMillis;
        sendView.setExpiration(expirationMillis);
        emitChange();
      }
    });
  }

  @Override
  public void onPause() {
    super.onPause();
    ((SendBulletinHost)getActivity()).register(this);
    unsubscribeEvents();
  }

  @Override
  public void onResume() {
    super.onResume();
    ((SendBulletinHost)getActivity()).unregister(this);
    subscribeEvents();
    // "input_method" is the input method service name. The keyboard is hidden using the send
    // view's window token.
    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService("input_method");
    imm.hideSoftInputFromWindow(sendView.getWindowToken(), 0);
  }

  /**
   * Set whether the send bulletin button is clickable.
   *
   * @param enabled True if the button is enabled, false otherwise.
   */
  public void setSendEnabled(boolean enabled) {
    this.sendView.setSendButtonEnabled(enabled);
  }

  /**
   * Set whether the bulletin sending snackbar is visible.
   *
   * @param visible True if the sending snackbar is visible, false to hide it.
   */
  public void setSendingVisible(boolean visible) {
    this.sendView.setSendingSnackbarVisible(visible);
  }

  public static SendBulletinFragment newInstance(BulletinInfo bulletin,
                                                 String talkerName,
                                                 String organizationName,
                                                 boolean isEditing)
  {
    SendBulletinFragment fragment = new SendBulletinFragment();

    Bundle args = new Bundle();
    args.putParcelable(bulletinKey, bulletin);
    args.putString(organizationKey, organizationName);
    args.putString(talkerKey, talkerName);
    args.putBoolean(isEditingKey, isEditing);

    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState)
  {
    // restoreState must run after sendView is assigned because bindDraft writes into it.
    sendView = (SendBulletinView)inflater.inflate(R.layout.layout_send_bulletin,
        container, false);
    restoreState();
    return sendView;
  }

  public void setBulletin(BulletinInfo bulletin) {
    sendView.setPreview(bulletin);
  }
}
