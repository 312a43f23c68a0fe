/*
 * Subclass of BulletinView that only forwards the three constructors and overrides onLayout with a
 * plain call to the parent, so it lays out and binds exactly like BulletinView.
 */
package com.prividor.android.bulletins;

import android.content.Context;
import android.util.AttributeSet;

public class DialogBulletinView extends BulletinView {
    public DialogBulletinView(Context context) {
        super(context);
    }

    public DialogBulletinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogBulletinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
