package com.prividor.android.inbox.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A round action button of the inbox.
 */
public class FloatingActionButton extends com.google.android.material.floatingactionbutton.FloatingActionButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
