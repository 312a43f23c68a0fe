/*
 * Binds the trial fragment's title, message, main button and call-sales button by id. Debounced
 * taps on the call-sales button go to onClickCallSales(). The main button gets no listener here;
 * the fragment assigns one in onResume() based on its arguments. unbind() nulls all four fields
 * and removes the call-sales listener, and it must run only once.
 */
package com.prividor.android.signup;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class TrialFragment_ViewBinding implements Unbinder {

    private TrialFragment target;
    /**
     * Kept only so that unbind() can detach the listener from this view.
     */
    private View callSalesButtonView;

    public TrialFragment_ViewBinding(final TrialFragment target, View source) {
        this.target = target;

        target._titleTextView = Utils.findRequiredViewAsType(source, R.id.title_text_view, "field '_titleTextView'", TextView.class);
        target._messageTextView = Utils.findRequiredViewAsType(source, R.id.message_text_view, "field '_messageTextView'", TextView.class);
        target._getStartedButton = Utils.findRequiredViewAsType(source, R.id.get_started_button, "field '_getStartedButton'", Button.class);
        View view;
        // A single lookup serves both the field and the click method, so the message for a missing
        // id names both.
        view = Utils.findRequiredView(source, R.id.call_sales_button, "field '_callSalesButton' and method 'onClickCallSales'");
        target._callSalesButton = Utils.castView(view, R.id.call_sales_button, "field '_callSalesButton'", Button.class);
        callSalesButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCallSales();
            }
        });
    }

    @Override
    public void unbind() {
        TrialFragment target = this.target;
        // A null target means the bindings were already cleared, so a second unbind() throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._titleTextView = null;
        target._messageTextView = null;
        target._getStartedButton = null;
        target._callSalesButton = null;

        // Only the call-sales view has a listener from this class. The main button's listener, set
        // by the fragment, is not touched here.
        this.callSalesButtonView.setOnClickListener(null);
        this.callSalesButtonView = null;
    }
}
