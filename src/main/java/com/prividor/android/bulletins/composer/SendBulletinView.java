/*
 * Send screen for a bulletin draft: it shows the title for new or edit mode, the expiry, a
 * collapsible choice of sender, and a preview of the draft. Clicks are exposed as Observables, and
 * the sender list's child clicks feed sendRequests through a single emitter field. Views are bound
 * in onFinishInflate, unbound on detach and rebound on the next attach, so the bound fields are
 * null while the view is detached.
 */
package com.prividor.android.bulletins.composer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.bulletins.FeedBulletinView;

import app.model2.BulletinInfo;
import app.util.TimeFormats;

import java.util.ArrayList;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;

public class SendBulletinView extends RelativeLayout {
  @BindView(R.id.toolbar_back_button) AppCompatImageButton _backButton;
  @BindView(R.id.pageTitle) TextView _pageTitle;
  @BindView(R.id.toolbar_send_button) AppCompatImageButton _sendButton;
  @BindView(R.id.toolbar_edit_done_button) TextView _editDoneButton;
  @BindView(R.id.bulletin_preview) FeedBulletinView _bulletinPreview;
  @BindView(R.id.bulletin_send_expiration) TextView _expirationText;
  @BindView(R.id.sent_as_expandlist) ExpandableListView _sentAsExpandlist;
  @BindView(R.id.bulletin_send_snackbar) TextView _sendingSnackbar;
  /**
   * Set while sendRequests has a subscriber and cleared on unsubscribe; emitSendAs drops values
   * while it is null.
   */
  private Emitter<String> sendEmitter;
  private Unbinder unbinder;

  public SendBulletinView(Context context) {
    super(context);
  }

  public SendBulletinView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SendBulletinView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * All bound fields are null after this. Reattaching binds them again in onAttachedToWindow.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    unbinder.unbind();
    unbinder = null;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // After inflation the unbinder already exists, so the first attach skips binding; only an
    // attach after a detach binds again.
    if (unbinder == null) {
      unbinder = ButterKnife.bind(this);
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    unbinder = ButterKnife.bind(this);
  }

  public void bindDraft(
      BulletinInfo draft,
      String talkerName,
      String orgName,
      boolean isEditMode
  ) {
    // Edit mode swaps the send icon for the done button and uses the edit title and snackbar text;
    // normal mode does the reverse.
    if (isEditMode) {
      _pageTitle.setText(R.string.bulletin_composer_title_edit);
      _sendButton.setVisibility(View.GONE);
      _editDoneButton.setVisibility(View.VISIBLE);
      _sendingSnackbar.setText(R.string.bulletin_composer_sending_snackbar_edit);
    } else {
      _pageTitle.setText(R.string.bulletin_composer_title);
      _sendButton.setVisibility(View.VISIBLE);
      _editDoneButton.setVisibility(View.GONE);
      _sendingSnackbar.setText(R.string.bulletin_composer_sending_snackbar);
    }

    setExpiration(draft.getExpiresAt());
    setSentAsOptions(draft.getSubtitle(), talkerName, orgName);
    setPreview(draft);
  }

  public Observable<Void> backClicks() {
    return com.jakewharton.rxbinding.view.RxView.clicks(_backButton);
  }

  public Observable<Void> expirationClicks() {
    return com.jakewharton.rxbinding.view.RxView.clicks(_expirationText);
  }

  public Observable<Void> sendClicks() {
    // Both buttons feed one stream, so subscribers handle sending the same way in either mode.
    return com.jakewharton.rxbinding.view.RxView.clicks(_sendButton).mergeWith(com.jakewharton.rxbinding.view.RxView.clicks(_editDoneButton));
  }

  void emitSendAs(String sendAs) {
    if (sendEmitter == null) {
      return;
    }

    sendEmitter.onNext(sendAs);
  }

  /**
   * Same pattern as in ExpirationDialog: each subscription replaces the emitter, and BUFFER queues
   * values a slow subscriber has not yet requested.
   */
  Observable<String> sendRequests() {
    return Observable.create(
        (Action1<Emitter<String>>) sendEmitter -> this.sendEmitter = sendEmitter,
        Emitter.BackpressureMode.BUFFER)
      .doOnUnsubscribe(new Action0() {
        @Override
        public void call() {
          sendEmitter = null;
        }
      });
  }

  public void setSendButtonEnabled(boolean enabled) {
    _sendButton.setEnabled(enabled);
    _editDoneButton.setEnabled(enabled);
  }

  public void setSentAsOptions(String currentSender, String talkerName, String orgName) {
    ArrayList<String> names = new ArrayList<>();

    names.add(talkerName);
    names.add(orgName);

    // Index 1 (the organization name) is selected only for the exact string "organization"; null
    // or any other subtitle selects index 0, the talker name.
    final int selectedIndex = currentSender != null && currentSender.equals("organization") ? 1 : 0;
    final SentAsAdapter adapter = new SentAsAdapter(getContext(), names, selectedIndex);
    _sentAsExpandlist.setGroupIndicator(null);
    _sentAsExpandlist.setAdapter(adapter);
    _sentAsExpandlist.setDivider(null);

    _sentAsExpandlist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView lv,
                                  View view,
                                  int groupPos,
                                  int childPos,
                                  long id) {
        // The adapter's child id is used as the new index; 0 maps to "talker" and anything else
        // maps to "organization".
        final int newIndex = (int) adapter.getChildId(0, childPos);
        String sender = newIndex == 0 ? "talker" : "organization";

        emitSendAs(sender);

        adapter.setSelectedIndex(newIndex);
        lv.collapseGroup(0);
        // The arrow turns from 180 back to 360 degrees, matching the collapse above.
        animateIndicator(lv.findViewById(R.id.bulletin_send_as_icon), 180, 360);

        return false;
      }
    });

    _sentAsExpandlist.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPos, long id) {
        final View indicator = v.findViewById(R.id.bulletin_send_as_icon);

        if (parent.isGroupExpanded(groupPos)) {
          animateIndicator(indicator, 180, 360);
          parent.collapseGroup(groupPos);
        } else {
          animateIndicator(indicator, 360, 180);
          parent.expandGroup(groupPos);
        }

        // Returning true stops the list's own toggle, so expanding and collapsing happen only
        // through the calls above and always match the arrow's rotation.
        return true;
      }
    });
  }

  public void setExpiration(Long expiresAt) {
    if (expiresAt != null) {
      String formattedTime = TimeFormats.formatDateAndTime(getContext(), expiresAt);
      _expirationText.setText(formattedTime);
    } else {
      _expirationText.setText(getContext().getString(R.string.bulletin_composer_never_expires));
    }
  }

  public void setPreview(BulletinInfo draft) {
    _bulletinPreview.bind(draft);
  }

  private void animateIndicator(View indicator, int fromDegrees, int toDegrees) {
    if (indicator == null) {
      return;
    }

    // The view's centre is the pivot, so the arrow spins in place.
    float centerX = indicator.getWidth() / 2f;
    float centerY = indicator.getHeight() / 2f;

    RotateAnimation animation = new RotateAnimation(
        fromDegrees,
        toDegrees,
        centerX,
        centerY
    );

    animation.setDuration(100);
    // fillAfter keeps the final angle after the 100 ms animation, so the arrow stays flipped.
    animation.setFillAfter(true);
    indicator.setAnimation(animation);
  }

  ExpandableListView getSentAsExpandlist() {
    return this._sentAsExpandlist;
  }

  public void setSendingSnackbarVisible(boolean visible) {
    int verticalOffset = getResources().getDimensionPixelSize(R.dimen.bulletin_composer_sending_snackbar_offset);
    if(!visible) {
      // translationYBy is relative: with an offset of 48 px, showing moves the snackbar by +48 and
      // hiding by -48, so the two calls cancel. Each move starts after 2 s and lasts 300 ms.
      verticalOffset *= -1;
    }
    _sendingSnackbar.animate().translationYBy(verticalOffset).setDuration(300).setStartDelay(2000);
  }
}
