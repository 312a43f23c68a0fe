/*
 * Animates item changes as a cross-fade and scrolls the list to follow a changed item that grew
 * while the conversation fragment reports it is at the bottom. The public animateChange measures
 * the change, sets the starting offsets and queues a ChangeInfo in pendingChanges. The protected
 * animateChange(ChangeInfo) runs the queued change later: it slides and fades the old view out and
 * the new view in. The two steps share pendingScrollBy, which the first step sets and the start of
 * the old view's fade uses and clears.
 */
package com.prividor.android.conversation.audio;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prividor.android.conversation.ConversationFragment;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

public class ConversationItemAnimator extends MessageItemAnimator {
  private ConversationFragment fragment;
  /**
   * Pixel distance to scroll when the next old-view fade starts, or zero for no scroll; there is
   * one value for the whole animator, so each call of the public animateChange overwrites what the
   * previous call stored.
   */
  private int pendingScrollBy;

  public ConversationItemAnimator(ConversationFragment fragment) {
    this.fragment = fragment;
  }

  @Override public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX,
      int fromY, int toX, int toY) {
    // if we moved down, we need to decide if we should scroll down
    int oldBottom = oldHolder.itemView.getBottom();
    int newBottom = newHolder.itemView.getBottom();

    // Example: the old bottom is 400 and the new bottom is 460 while the fragment is at the
    // bottom, so the list scrolls by 60 and the grown item stays fully in view; if the item shrank
    // or the user has scrolled up, no scroll is queued.
    if (oldBottom < newBottom && fragment.isAtBottom()) {
      pendingScrollBy = newBottom - oldBottom;
    } else {
      pendingScrollBy = 0;
    }

    // These are read before endAnimation, so the delta below accounts for any offset that an
    // unfinished animation had left on the view.
    final float prevTranslationX = ViewCompat.getTranslationX(oldHolder.itemView);
    final float prevTranslationY = ViewCompat.getTranslationY(oldHolder.itemView);
    final float prevAlpha = ViewCompat.getAlpha(oldHolder.itemView);

    endAnimation(oldHolder);
    // Example: fromY 100, toY 160 and a current translationY of 10 give deltaY 50, so the new view
    // starts 50 px back toward where the old one was drawn.
    final int deltaX = (int) (toX - fromX - prevTranslationX);
    final int deltaY = (int) (toY - fromY - prevTranslationY);
    // recover prev translation state after ending animation
    ViewCompat.setTranslationX(oldHolder.itemView, prevTranslationX);
    ViewCompat.setTranslationY(oldHolder.itemView, prevTranslationY);
    ViewCompat.setAlpha(oldHolder.itemView, prevAlpha);
    if (newHolder != null && newHolder.itemView != null) {
      // carry over translation values
      endAnimation(newHolder);
      // Offsetting by the negative delta and starting at alpha 0 lets the later animation to
      // translation 0 and alpha 1 fade the new view in from the old view's position.
      ViewCompat.setTranslationX(newHolder.itemView, -deltaX);
      ViewCompat.setTranslationY(newHolder.itemView, (float) -deltaY);
      ViewCompat.setAlpha(newHolder.itemView, 0f);
    }
    pendingChanges.add(new ChangeInfo(oldHolder, newHolder, fromX, fromY, toX, toY));
    // Returning true tells RecyclerView that a later runPendingAnimations call has work to do.
    return true;
  }

  @Override protected void animateChange(final ChangeInfo change) {
    final RecyclerView.ViewHolder holder = change.oldHolder;
    final View view = holder == null ? null : holder.itemView;
    final RecyclerView.ViewHolder newHolder = change.newHolder;
    final View newView = newHolder != null ? newHolder.itemView : null;
    if (view != null) {
      final ViewPropertyAnimatorCompat oldViewAnim = ViewCompat.animate(view);
      oldViewAnim.setDuration(getChangeDuration());
      // Each holder is added to changeAnimations before its animation starts and removed in
      // onAnimationEnd, just before dispatchFinishedIfIdle, so that idle check only passes once
      // both halves have ended.
      changeAnimations.add(change.oldHolder);
      oldViewAnim.translationX((float) (change.toX - change.fromX));
      oldViewAnim.translationY(change.toY - change.fromY);
      oldViewAnim.alpha(0f);
      oldViewAnim.setListener(new DefaultAnimatorListener() {
        @Override public void onAnimationStart(View v) {
          ConversationItemAnimator.this.dispatchChangeStarting(change.oldHolder, true);

          // The queued scroll is consumed at the start of the old view's fade and reset, so one
          // change scrolls the list once.
          if (pendingScrollBy != 0) {
            fragment.scrollBy(pendingScrollBy);
            pendingScrollBy = 0;
          }
        }

        @Override public void onAnimationEnd(View v) {
          // The animator from ViewCompat.animate is tied to the view, so its listener is cleared
          // to keep it from firing again for a later animation of the same view; alpha and
          // translation are reset so the recycled view is drawn normally.
          oldViewAnim.setListener((ViewPropertyAnimatorListener) null);
          ViewCompat.setAlpha(v, 1f);
          ViewCompat.setTranslationX(v, 0f);
          ViewCompat.setTranslationY(v, 0f);
          ConversationItemAnimator.this.dispatchChangeFinished(change.oldHolder, true);
          changeAnimations.remove(change.oldHolder);
          dispatchFinishedIfIdle();
        }
      });
      oldViewAnim.start();
    }
    if (newView != null) {
      final ViewPropertyAnimatorCompat newViewAnimation = ViewCompat.animate(newView);
      // The new view's half reports its start and end with the old-item flag set to false, while
      // the old view's half passes true.
      changeAnimations.add(change.newHolder);
      newViewAnimation.translationX(0f).translationY(0f).setDuration(getChangeDuration()).alpha(1f)
          .setListener(new DefaultAnimatorListener() {
            @Override public void onAnimationStart(View view) {
              ConversationItemAnimator.this.dispatchChangeStarting(change.newHolder, false);
            }

            @Override public void onAnimationEnd(View anim) {
              newViewAnimation.setListener((ViewPropertyAnimatorListener) null);
              ViewCompat.setAlpha(newView, 1f);
              ViewCompat.setTranslationX(newView, 0f);
              ViewCompat.setTranslationY(newView, 0f);
              ConversationItemAnimator.this.dispatchChangeFinished(change.newHolder, false);
              changeAnimations.remove(change.newHolder);
              dispatchFinishedIfIdle();
            }
          }).start();
    }
  }
}
