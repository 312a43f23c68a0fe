/*
 * Hosts one fragment in the fragmentContainer view of the activity_fragment layout. Subclasses
 * supply it through ensureToolbar, and getContentFragment reads it back by the same id.
 */
package com.prividor.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prividor.android.R;

public abstract class SingleFragmentActivity extends ToolbarActivity {
  public Fragment getContentFragment() {
    return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment);

    androidx.fragment.app.FragmentManager rootFragments = getSupportFragmentManager();
    Fragment toolbar = rootFragments.findFragmentById(R.id.fragmentContainer);
    // After a restore from saved state, the fragment manager has already put the old fragment back
    // in the container, so adding another here would stack a second copy.
    if (toolbar == null) {
      toolbar = ensureToolbar();
      androidx.fragment.app.FragmentTransaction transaction = rootFragments.beginTransaction();
      transaction.add(R.id.fragmentContainer, toolbar);
      transaction.commit();
    }
  }

  protected abstract Fragment ensureToolbar();
}
