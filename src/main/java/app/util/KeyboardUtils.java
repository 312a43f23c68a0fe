package app.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard and reports its visibility.
 */
public final class KeyboardUtils {

    private static final long SHOW_DELAY_MS = 200;

    /** The keyboard counts as shown when it covers more than this share of the root view. */
    private static final float KEYBOARD_MIN_SHARE = 0.15f;

    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(View rootView, boolean isVisible, int rootViewVisibleHeight);
    }

    private KeyboardUtils() {
    }

    private static InputMethodManager inputMethods(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = inputMethods(view);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hide(View view) {
        hideKeyboard(view);
    }

    /** Focuses the view and opens the keyboard for it. */
    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = inputMethods(view);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Opens the keyboard once the view has settled into its window. */
    public static void showKeyboardDelayed(final View view) {
        if (view == null) {
            return;
        }
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(view);
            }
        }, SHOW_DELAY_MS);
    }

    /** Hides the keyboard as soon as the user drags the (scrolling) view. */
    public static void hideKeyboardOnScroll(View view) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    hideKeyboard(v);
                }
                return false;
            }
        });
    }

    /** Calls the listener each time the keyboard opens or closes over the root of the view. */
    public static void addKeyboardVisibilityListener(View view, final KeyboardVisibilityListener listener) {
        final View rootView = view.getRootView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private Boolean wasVisible;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int rootHeight = rootView.getHeight();
                int visibleHeight = visible.height();
                boolean isVisible = rootHeight - visibleHeight > rootHeight * KEYBOARD_MIN_SHARE;
                if (wasVisible == null || wasVisible != isVisible) {
                    wasVisible = isVisible;
                    listener.onKeyboardVisibilityChanged(rootView, isVisible, visibleHeight);
                }
            }
        });
    }
}
