/*
 * Sizes this fragment's root view to stand in for the soft keyboard. It uses heights delivered as
 * KeyboardVisibilityEvent on the event bus, which arrive only between onResume and onPause.
 * Showing events store a positive height and resize the root. Orientation events and onResume
 * resize the root using the stored value.
 */
package com.prividor.android.conversation.keyboard;

import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.prividor.android.R;

import app.core.AccountManager;
import app.model.OrientationChangedEvent;
import app.model.KeyboardVisibilityEvent;

/**
 * Fragment shown below the keyboard; its height follows the last known keyboard height.
 */
public class BaseKeyboardFragment extends Fragment {

  private int keyboardHeight;
  private boolean keyboardVisible;

  /**
   * The root must sit in a FrameLayout, because its layout params are cast to
   * FrameLayout.LayoutParams. With no view or no params yet, nothing changes.
   */
  private void updateLayoutHeight() {
    View fragmentRoot = getView();
    if (fragmentRoot == null)
      return;

    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)fragmentRoot.getLayoutParams();
    if (layoutParams == null)
      return;
    layoutParams.height = this.computeFragmentHeight();
    fragmentRoot.setLayoutParams(layoutParams);
  }

  /**
   * In landscape the height is always the landscape dimension. In portrait it is the last keyboard
   * height, or the initial dimension until a positive height has arrived. getResources throws
   * IllegalStateException when the fragment is detached, and then the stored height is returned,
   * which may be 0.
   */
  public int computeFragmentHeight() {
    int result = 0;
    try {
        result = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getResources().getDimensionPixelSize(R.dimen.fragment_below_keyboard_landscape_size)
                : keyboardHeight <= 0 ? getResources().getDimensionPixelSize(R.dimen.fragment_below_keyboard_initial_size)
                : keyboardHeight;
    } catch (IllegalStateException e) { // Fall back to the last known height value
        result = keyboardHeight;
    }
    return result;
  }

  public boolean isKeyboardVisible() { return keyboardVisible; }

  protected void onKeyboardChanged(KeyboardVisibilityEvent visibilityState) {
    setKeyboardHeight(visibilityState.getHeight());
    updateLayoutHeight();
  }

  /**
   * Heights of 0 or less are ignored so the last real keyboard height survives.
   */
  public void setKeyboardHeight(int height) {
    if (height > 0)
        keyboardHeight = height;
  }

    @Override public void onPause() {
        AccountManager.getInstance().getEventBus().unregister(this);
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so events arrive only between onResume and onPause.
        AccountManager.getInstance().getEventBus().register(this);
        updateLayoutHeight();
    }

    // - Eventbus event handlers -------------------------------------------------------------------------------

    public void onEventMainThread(KeyboardVisibilityEvent visibilityState) {
        // Only showing events resize the root. Hide events are ignored, so the fragment keeps its
        // size.
        if (visibilityState.isShowing())
         onKeyboardChanged(visibilityState);
    }

    /**
     * This flag is not tied to the keyboard events and is set only by callers.
     */
    public void setKeyboardVisible(boolean keyboardVisible) {
        this.keyboardVisible = keyboardVisible;
    }

    public void onEventMainThread (OrientationChangedEvent orientationChoice) {
        updateLayoutHeight();
    }
}
