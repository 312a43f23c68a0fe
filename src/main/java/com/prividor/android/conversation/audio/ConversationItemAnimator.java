package com.prividor.android.conversation.audio;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prividor.android.conversation.ConversationFragment;

import k.h.l.a0;
import k.h.l.b0;
import k.h.l.w;

public class ConversationItemAnimator extends MessageItemAnimator {
  private ConversationFragment fragment;
  private int pendingScrollBy;

  public ConversationItemAnimator(ConversationFragment fragment) {
    this.fragment = fragment;
  }

  /**
   * Sets up a change between two holders of one item. If the item's bottom moved down while the
   * list is at its bottom, the growth is kept so the list can be scrolled when the animation runs.
   */
  @Override public boolean a(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX,
      int fromY, int toX, int toY) {
    // if we moved down, we need to decide if we should scroll down
    int oldBottom = w.p(oldHolder.itemView);
    int newBottom = w.p(newHolder.itemView);

    // e.g. oldBottom 400 and newBottom 460 give a pending scroll of 60; otherwise it is cleared so
    // a value from an earlier change is not applied.
    if (oldBottom < newBottom && fragment.isAtBottom()) {
      pendingScrollBy = newBottom - oldBottom;
    } else {
      pendingScrollBy = 0;
    }

    final float prevTranslationX = w.v(oldHolder.itemView);
    final float prevTranslationY = w.w(oldHolder.itemView);
    final float prevAlpha = w.f(oldHolder.itemView);

    c(oldHolder);
    // Deltas subtract the translation already applied, e.g. toY - fromY = 50 with translationY 20
    // gives deltaY 30.
    final int deltaX = (int) (toX - fromX - prevTranslationX);
    final int deltaY = (int) (toY - fromY - prevTranslationY);
    // recover prev translation state after ending animation
    w.c(oldHolder.itemView, prevTranslationX);
    w.d(oldHolder.itemView, prevTranslationY);
    w.a(oldHolder.itemView, prevAlpha);
    if (newHolder != null && newHolder.itemView != null) {
      // carry over translation values
      c(newHolder);
      // The new view starts at the negative delta with 0f, so it begins at the old view's place.
      w.c(newHolder.itemView, -deltaX);
      w.d(newHolder.itemView, (float) -deltaY);
      w.a(newHolder.itemView, 0f);
    }
    pendingChanges.add(new ChangeInfo(oldHolder, newHolder, fromX, fromY, toX, toY));
    return true;
  }

  /**
   * Both holders stay in changeAnimations until their end callback, so dispatchFinishedIfIdle
   * reports only after both are done.
   */
  @Override protected void animateChange(final ChangeInfo change) {
    final RecyclerView.ViewHolder holder = change.oldHolder;
    final View view = holder == null ? null : holder.itemView;
    final RecyclerView.ViewHolder newHolder = change.newHolder;
    final View newView = newHolder != null ? newHolder.itemView : null;
    if (view != null) {
      final a0 oldViewAnim = w.a(view);
      oldViewAnim.a(d());
      changeAnimations.add(change.oldHolder);
      oldViewAnim.b((float) (change.toX - change.fromX));
      oldViewAnim.c(change.toY - change.fromY);
      oldViewAnim.a(0f);
      oldViewAnim.a(new DefaultAnimatorListener() {
        @Override public void c(View v) {
          ConversationItemAnimator.this.b(change.oldHolder, true);

          // The kept growth is applied once and cleared, so later callbacks do not scroll again.
          if (pendingScrollBy != 0) {
            fragment.scrollBy(pendingScrollBy);
            pendingScrollBy = 0;
          }
        }

        @Override public void b(View v) {
          // Listener cleared and view values reset to 1f and 0f before the holder is handed back,
          // since recycled views would keep them.
          oldViewAnim.a((b0) null);
          w.a(v, 1f);
          w.c(v, 0f);
          w.d(v, 0f);
          ConversationItemAnimator.this.a(change.oldHolder, true);
          changeAnimations.remove(change.oldHolder);
          dispatchFinishedIfIdle();
        }
      });
      oldViewAnim.c();
    }
    if (newView != null) {
      final a0 newViewAnimation = w.a(newView);
      changeAnimations.add(change.newHolder);
      newViewAnimation.b(0f).c(0f).a(d()).a(1f)
          .a(new DefaultAnimatorListener() {
            @Override public void c(View view) {
              ConversationItemAnimator.this.b(change.newHolder, false);
            }

            @Override public void b(View anim) {
              newViewAnimation.a((b0) null);
              w.a(newView, 1f);
              w.c(newView, 0f);
              w.d(newView, 0f);
              ConversationItemAnimator.this.a(change.newHolder, false);
              changeAnimations.remove(change.newHolder);
              dispatchFinishedIfIdle();
            }
          }).c();
    }
  }
}
