/*
 * Connects the dialog's recycler view and why-work-email view to the fragment's fields and routes
 * taps on the latter through a debouncing listener to onClickWhyWorkEmail; unbind clears both
 * fields, detaches that listener and throws if called again.
 */
package com.prividor.android.signup.welcome;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class IdentitySelectorFragment_ViewBinding implements Unbinder
{
	private IdentitySelectorFragment target;

	private View whyWorkEmailButton;

	public IdentitySelectorFragment_ViewBinding(final IdentitySelectorFragment target, final View source)
	{
		this.target = target;
		View view;
		view = Utils.findRequiredView(source, R.id.signinWhyWorkEmail, "field '_whyWorkEmailView' and method 'onClickWhyWorkEmail'");
		target._whyWorkEmailView = view;
		// The view is kept here as well because unbind nulls the fragment's field before it
		// removes the listener.
		this.whyWorkEmailButton = view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View view)
			{
				target.onClickWhyWorkEmail(view);
			}
		});
		target._recyclerView = Utils.findRequiredViewAsType(source, R.id.emailList, "field '_recyclerView'", RecyclerView.class);
	}

	@Override
	public void unbind()
	{
		IdentitySelectorFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target._whyWorkEmailView = null;
		target._recyclerView = null;

		this.whyWorkEmailButton.setOnClickListener(null);
		this.whyWorkEmailButton = null;
	}
}
