/*
 * Adds to the keyboard-sized panel a measure of the largest space it could fill. That measure is
 * the display height minus the status bar, capped by what the enclosing vertical layout leaves
 * after its fixed-size rows. It is taken again on every resume and orientation change. Keyboard
 * events resize the panel only while it is not already at that full height. setContentHeight lets
 * subclasses set the root height directly.
 */
package com.prividor.android.conversation.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.model.OrientationChangedEvent;
import app.model.KeyboardVisibilityEvent;
import app.util.SystemBarManager;

public class FullScreenKeyboardFragment extends BaseKeyboardFragment {

  private int usableHeight;
  private int displayWidth;

  private Point getDisplaySize(Activity activity) {
    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    return size;
  }

  private void measureScreen(Activity activity) {
      Point size = getDisplaySize(activity);

      usableHeight = size.y;
      displayWidth = size.x;

      // The status bar is not available to the fragment
      int statusBarHeight = new SystemBarManager(activity).getConfig().getStatusBarHeight();
      usableHeight -= statusBarHeight;
      // The screen's bars above the panel (title, keyboard row) stay: the panel can take the rest,
      // the room that the weighted views (the message list) give up.
      View panel = getView() == null ? null : (View) getView().getParent();
      if (panel != null && panel.getParent() instanceof LinearLayout) {
          LinearLayout screen = (LinearLayout) panel.getParent();
          int room = screen.getHeight();
          for (int i = 0; i < screen.getChildCount(); i++) {
              View child = screen.getChildAt(i);
              // Children with weight 0 keep their size, while weighted children and the panel
              // count as free room. For example, a display of 1920 minus a status bar of 60 gives
              // 1860; a screen of 1800 with rows of 150 and 120 gives a room of 1530, so
              // usableHeight becomes 1530.
              if (child != panel && ((LinearLayout.LayoutParams) child.getLayoutParams()).weight == 0) room -= child.getHeight();
          }
          // Before layout the screen height is 0, so room is not positive and the display-based
          // value stands.
          if (room > 0) usableHeight = Math.min(usableHeight, room);
      }
  }

  /**
   * Returns the root's current height in pixels, or 0 without a view. Unlike the base class, it
   * changes nothing.
   */
  protected int updateLayoutHeight() {
    View fragmentRoot = getView();
    if (fragmentRoot == null)
      return 0;
      ViewGroup.LayoutParams layoutParams = fragmentRoot.getLayoutParams();
      return layoutParams.height;
  }

  public int getUsableHeight() {
    return usableHeight;
  }

  public int getDisplayWidth() {
    return displayWidth;
  }

  @Override protected void onKeyboardChanged(KeyboardVisibilityEvent visibilityState) {
      // When the panel already fills usableHeight, only the keyboard height is stored so the event
      // does not shrink it. Otherwise the base class stores the height and resizes the root.
      if (updateLayoutHeight() != getUsableHeight()) {
          super.onKeyboardChanged(visibilityState);
      } else {
          setKeyboardHeight(visibilityState.getHeight());
      }
  }

  // Sets the height of the fragment's root view
  protected void setContentHeight(int height) {
      View fragmentRoot = getView();
      if (fragmentRoot == null)
          return;
      ViewGroup.LayoutParams lp = fragmentRoot.getLayoutParams();
      lp.height = height;
      fragmentRoot.setLayoutParams(lp);
  }

    @Override public void onResume() {
        super.onResume();
        // isAdded ensures getActivity is non-null for measureScreen.
        if (this.isAdded())
          measureScreen(getActivity());
    }

    @Override public void onEventMainThread(OrientationChangedEvent orientationChoice) {
        super.onEventMainThread(orientationChoice);
        if (this.isAdded())
            measureScreen(getActivity());
  }
}
