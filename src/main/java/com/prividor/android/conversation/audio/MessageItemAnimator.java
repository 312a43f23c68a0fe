/*
 * Runs change animations in batches for a RecyclerView and lets adds, removes and moves finish at
 * once. runPendingAnimations copies the queue and empties it before starting the changes, so a
 * change queued while animateChange runs waits for the next pass. Ending one holder or all
 * animations resets any queued holder's alpha and translation and reports it finished, while
 * holders in changeAnimations are only cancelled here. isRunning checks both lists, so the
 * animator reports idle only when nothing is queued and nothing is running.
 */
package com.prividor.android.conversation.audio;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Animates only changes: a subclass queues each change in pendingChanges and runs it in
 * animateChange(ChangeInfo), keeping its holders in changeAnimations until they end. Adds, removes
 * and moves land at once.
 */
public abstract class MessageItemAnimator extends SimpleItemAnimator {
  protected final List<ChangeInfo> pendingChanges = new ArrayList<>();
  protected final List<RecyclerView.ViewHolder> changeAnimations = new ArrayList<>();

  protected abstract void animateChange(ChangeInfo change);

  /**
   * Reports the remove finished at once; returning false tells RecyclerView that no later
   * runPendingAnimations call is needed for it.
   */
  @Override public boolean animateRemove(RecyclerView.ViewHolder holder) {
    dispatchRemoveFinished(holder);
    return false;
  }

  @Override public boolean animateAdd(RecyclerView.ViewHolder holder) {
    dispatchAddFinished(holder);
    return false;
  }

  @Override public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
    dispatchMoveFinished(holder);
    return false;
  }

  @Override public void runPendingAnimations() {
    // Working on a copy lets animateChange queue new changes without changing the list being
    // iterated.
    List<ChangeInfo> changes = new ArrayList<>(pendingChanges);
    pendingChanges.clear();
    for (ChangeInfo change : changes) {
      animateChange(change);
    }
  }

  @Override public void endAnimation(RecyclerView.ViewHolder item) {
    // A running animation ends through its listener; a queued change is undone here.
    ViewCompat.animate(item.itemView).cancel();
    // Walks backwards so that removing index i leaves the lower indexes still to be visited where
    // they were.
    for (int i = pendingChanges.size() - 1; i >= 0; i--) {
      ChangeInfo change = pendingChanges.get(i);
      if (change.oldHolder == item || change.newHolder == item) {
        pendingChanges.remove(i);
        endChange(change);
      }
    }
    // Called after the queue has been trimmed, so the finished signal goes out only if nothing is
    // left queued or running.
    dispatchFinishedIfIdle();
  }

  @Override public void endAnimations() {
    while (!pendingChanges.isEmpty()) {
      endChange(pendingChanges.remove(pendingChanges.size() - 1));
    }
    for (RecyclerView.ViewHolder holder : new ArrayList<>(changeAnimations)) {
      ViewCompat.animate(holder.itemView).cancel();
    }
    dispatchAnimationsFinished();
  }

  @Override public boolean isRunning() {
    return !pendingChanges.isEmpty() || !changeAnimations.isEmpty();
  }

  protected void dispatchFinishedIfIdle() {
    if (!isRunning()) {
      dispatchAnimationsFinished();
    }
  }

  private void endChange(ChangeInfo change) {
    // The old holder is reported with oldItem true and the new one with false, the flag
    // dispatchChangeFinished takes; a null holder is skipped.
    endHolder(change.oldHolder, true);
    endHolder(change.newHolder, false);
  }

  private void endHolder(RecyclerView.ViewHolder holder, boolean oldItem) {
    if (holder == null) {
      return;
    }
    // Puts the view back at full alpha and zero translation, undoing whatever state a change may
    // have left on it.
    holder.itemView.setAlpha(1f);
    holder.itemView.setTranslationX(0f);
    holder.itemView.setTranslationY(0f);
    dispatchChangeFinished(holder, oldItem);
  }
}
