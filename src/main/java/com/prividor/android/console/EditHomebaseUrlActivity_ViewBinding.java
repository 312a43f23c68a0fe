/*
 * Attaches EditHomebaseUrlActivity to its layout. It finds the URL field and both buttons in the
 * source view, stores them in the activity's fields, and routes button clicks to onClickChangeUrl
 * and onClickClearUrl. The button views are also kept here so unbind() can detach their listeners.
 */
package com.prividor.android.console;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class EditHomebaseUrlActivity_ViewBinding implements Unbinder {
    private EditHomebaseUrlActivity target;

    private View changeUrlButtonView;
    private View clearUrlButtonView;

    public EditHomebaseUrlActivity_ViewBinding(final EditHomebaseUrlActivity target, View source) {
        this.target = target;

        View view;
        target._editTextHomebaseUrl = Utils.findRequiredViewAsType(source, R.id.editText_homebase_url, "field '_editTextHomebaseUrl'", EditText.class);
        // findRequiredView fails if the id is absent, and castView then checks that the view is a
        // Button.
        view = Utils.findRequiredView(source, R.id.button_change_url, "field '_buttonChangeUrl' and method 'onClickChangeUrl'");
        target._buttonChangeUrl = Utils.castView(view, R.id.button_change_url, "field '_buttonChangeUrl'", Button.class);
        changeUrlButtonView = view;
        // ButterKnife's DebouncingOnClickListener drops clicks that arrive right after one it has
        // handled, so a fast double tap opens one confirm dialog.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickChangeUrl();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_clear_url, "field '_buttonClearUrl' and method 'onClickClearUrl'");
        target._buttonClearUrl = Utils.castView(view, R.id.button_clear_url, "field '_buttonClearUrl'", Button.class);
        clearUrlButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickClearUrl();
            }
        });
    }

    @Override
    public void unbind() {
        EditHomebaseUrlActivity target = this.target;
        // A second unbind() throws because the first one already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target._editTextHomebaseUrl = null;
        target._buttonChangeUrl = null;
        target._buttonClearUrl = null;

        // Removing the listeners stops the buttons from calling into the activity after unbinding.
        changeUrlButtonView.setOnClickListener(null);
        changeUrlButtonView = null;
        clearUrlButtonView.setOnClickListener(null);
        clearUrlButtonView = null;
    }
}
