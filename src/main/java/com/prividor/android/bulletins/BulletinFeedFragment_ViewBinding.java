/*
 * Wires the bulletin feed fragment's annotated view fields to views found under a given root, and
 * clears them again on unbind. The constructor assigns all five fields at once, and each binding
 * object can be unbound only once.
 */
package com.prividor.android.bulletins;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class BulletinFeedFragment_ViewBinding implements Unbinder
{
    private BulletinFeedFragment target;

    public BulletinFeedFragment_ViewBinding(BulletinFeedFragment target, View source) {
        this.target = target;

        // Each lookup throws, naming the quoted field, if the root lacks the id or the view has
        // another type, so a layout that drops one of these ids fails at bind time.
        target._swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.ptr_layout,
                "field '_swipeRefreshLayout'", SwipeRefreshLayout.class);
        target._nueView = Utils.findRequiredView(source, R.id.bulletins_new_user_experience,
                "field '_nueView'");
        target._nueIcon = Utils.findRequiredViewAsType(source, R.id.bulletins_nue_image,
                "field '_nueIcon'", AppCompatImageView.class);
        target._nueText = Utils.findRequiredViewAsType(source, R.id.bulletins_nue_text,
                "field '_nueText'", TextView.class);
        target._listFooter = Utils.findRequiredViewAsType(source, R.id.list_item_bulletins_footer_text,
                "field '_listFooter'", TextView.class);
    }

    @Override
    public void unbind()
    {
        BulletinFeedFragment target = this.target;
        // Clearing the target first makes a second unbind call throw here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._swipeRefreshLayout = null;
        target._nueView = null;
        target._nueIcon = null;
        target._nueText = null;
        target._listFooter = null;
    }
}
