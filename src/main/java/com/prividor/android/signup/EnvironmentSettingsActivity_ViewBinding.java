/*
 * Connects EnvironmentSettingsActivity to its layout. The constructor looks up the list, the
 * add-environment text and the toolbar in the given view, stores them in the activity's fields,
 * and sends clicks on the add text to onAddEnvironment. unbind undoes all of this and may be
 * called once.
 */
package com.prividor.android.signup;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class EnvironmentSettingsActivity_ViewBinding implements Unbinder {
  private EnvironmentSettingsActivity target;

  private View addEnvironmentView;

  public EnvironmentSettingsActivity_ViewBinding(final EnvironmentSettingsActivity target,
      View source) {
    this.target = target;

    View view;
    // A required lookup fails at bind time if the id is missing or the view has another type.
    target._environmentListView = Utils.findRequiredViewAsType(source, R.id.environment_list_view, "field '_environmentListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.tv_add_environment, "field '_addEnvironment' and method 'onAddEnvironment'");
    target._addEnvironment = Utils.castView(view, R.id.tv_add_environment, "field '_addEnvironment'", TextView.class);
    addEnvironmentView = view;
    // DebouncingOnClickListener filters clicks that arrive in quick succession before calling
    // onAddEnvironment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAddEnvironment();
      }
    });
    target._toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field '_toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    EnvironmentSettingsActivity target = this.target;
    // A second unbind call throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._environmentListView = null;
    target._addEnvironment = null;
    target._toolbar = null;

    // Removes the listener so the view no longer points back at the activity.
    addEnvironmentView.setOnClickListener(null);
    addEnvironmentView = null;
  }
}
