package com.prividor.android.inbox.floatingactionbutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The inbox's action menu: a button that shows the actions laid out inside the menu, and hides
 * them again when pressed once more or when the menu is collapsed.
 */
public class PrividorFloatingActionsMenu extends LinearLayout {

    /**
     * Told when the menu expands or collapses, and after each change.
     */
    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();

        void onMenuUpdated();
    }

    private final FloatingActionButton toggleButton;
    private boolean expanded;
    private OnFloatingActionsMenuUpdateListener listener;

    public PrividorFloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        toggleButton = new FloatingActionButton(context, null);
        toggleButton.setImageResource(android.R.drawable.ic_input_add);
        toggleButton.setColorFilter(Color.WHITE); // the framework's green plus, readable on the button's green
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setExpanded(!expanded);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(toggleButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        showActions();
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void collapse() {
        setExpanded(false);
    }

    private void setExpanded(boolean expand) {
        if (expanded == expand) {
            return;
        }
        expanded = expand;
        showActions();
        if (listener != null) {
            if (expand) {
                listener.onMenuExpanded();
            } else {
                listener.onMenuCollapsed();
            }
            listener.onMenuUpdated();
        }
    }

    private void showActions() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != toggleButton) {
                child.setVisibility(expanded ? VISIBLE : GONE);
            }
        }
    }
}
