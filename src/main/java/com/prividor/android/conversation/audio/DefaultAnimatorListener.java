package com.prividor.android.conversation.audio;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * Listener with empty callbacks, so a caller overrides only the ones it needs.
 */
public class DefaultAnimatorListener implements ViewPropertyAnimatorListener {
  @Override public void onAnimationStart(View view) {
  }

  @Override public void onAnimationEnd(View view) {
  }

  @Override public void onAnimationCancel(View view) {
  }
}
