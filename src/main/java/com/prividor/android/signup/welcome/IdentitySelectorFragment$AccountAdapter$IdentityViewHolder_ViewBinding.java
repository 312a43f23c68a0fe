/*
 * Connects an identity row's four views to its holder: the constructor looks each view up by id
 * inside the row view and stores it in the holder's matching field, and unbind sets those fields
 * back to null so the holder drops its references to the row.
 */
package com.prividor.android.signup.welcome;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class IdentitySelectorFragment$AccountAdapter$IdentityViewHolder_ViewBinding implements Unbinder
{
	private IdentitySelectorFragment.AccountAdapter.IdentityViewHolder holder;

	public IdentitySelectorFragment$AccountAdapter$IdentityViewHolder_ViewBinding(IdentitySelectorFragment.AccountAdapter.IdentityViewHolder holder, View source)
	{
		this.holder = holder;

		// A required lookup fails when the row layout has no view with that id or the view has
		// another type, so the layout and these fields must change together.
		holder._avatar = Utils.findRequiredViewAsType(source, R.id.identityImageView, "field '_avatar'", ImageView.class);
		holder._name = Utils.findRequiredViewAsType(source, R.id.identityName, "field '_name'", TextView.class);
		holder._email = Utils.findRequiredViewAsType(source, R.id.identityEmail, "field '_email'", TextView.class);
		holder._progressBar = Utils.findRequiredViewAsType(source, R.id.identityProgressBar, "field '_progressBar'", ProgressBar.class);
	}

	@Override
	public void unbind()
	{
		IdentitySelectorFragment.AccountAdapter.IdentityViewHolder target = this.holder;
		// The holder reference is cleared before the fields, so a second unbind call throws
		// instead of running twice.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.holder = null;

		target._avatar = null;
		target._name = null;
		target._email = null;
		target._progressBar = null;
	}
}
