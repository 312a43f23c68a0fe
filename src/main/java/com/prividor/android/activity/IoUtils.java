package com.prividor.android.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prividor.android.R;

public abstract class IoUtils extends ToolbarActivity {
  public Fragment getContentFragment() {
    return x().findFragmentById(R.id.fragmentContainer);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment);

    androidx.fragment.app.FragmentManager rootFragments = x();
    Fragment toolbar = rootFragments.findFragmentById(R.id.fragmentContainer);
    // The fragment is added only when the container is empty. After recreation, the fragment
    // restored by the manager is kept rather than duplicated.
    if (toolbar == null) {
      toolbar = ensureToolbar();
      androidx.fragment.app.FragmentTransaction t = rootFragments.a();
      t.a(R.id.fragmentContainer, toolbar);
      t.a();
    }
  }

  protected abstract Fragment ensureToolbar();
}
