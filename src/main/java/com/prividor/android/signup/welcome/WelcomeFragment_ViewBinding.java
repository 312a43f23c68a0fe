/*
 * Connects the welcome screen's three controls to their fields and click handlers: each is found
 * by id, cast to the field's type, remembered here and given a debouncing listener that calls the
 * matching handler. unbind clears the fields, detaches the listeners and makes any further unbind
 * call throw.
 */
package com.prividor.android.signup.welcome;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.prividor.android.R;

public class WelcomeFragment_ViewBinding implements Unbinder
{
	private WelcomeFragment target;

	private View salesforceButton;
	private View emailButton;
	private View advancedSettingsButton;

	public WelcomeFragment_ViewBinding(final WelcomeFragment target, View source)
	{
		this.target = target;
		View view;
		view = Utils.findRequiredView(source, R.id.salesforce_signin_button, "field '_salesforceLoginButton' and method 'onClickSalesforceSignIn'");
		// The cast fails when the layout's view isn't of the field's type, so layout and field
		// types must change together.
		target._salesforceLoginButton = Utils.castView(view, R.id.salesforce_signin_button, "field '_salesforceLoginButton'", Button.class);
		// The raw view is kept because unbind nulls the fragment's field before it removes the
		// listener.
		this.salesforceButton = view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View view)
			{
				target.onClickSalesforceSignIn();
			}
		});
		view = Utils.findRequiredView(source, R.id.email_login_button, "field '_emailLoginButton' and method 'onClickEmailSignIn'");
		target._emailLoginButton = Utils.castView(view, R.id.email_login_button, "field '_emailLoginButton'", TextView.class);
		this.emailButton = view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View view)
			{
				target.onClickEmailSignIn();
			}
		});
		view = Utils.findRequiredView(source, R.id.advanced_settings, "field '_advancedSettings' and method 'onClickAdvancedSettings'");
		target._advancedSettings = Utils.castView(view, R.id.advanced_settings, "field '_advancedSettings'", TextView.class);
		this.advancedSettingsButton = view;
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View view)
			{
				target.onClickAdvancedSettings();
			}
		});
	}

	@Override
	public void unbind()
	{
		WelcomeFragment target = this.target;
		// target is cleared first, so a second call throws instead of touching views whose
		// references are already gone.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target._salesforceLoginButton = null;
		target._emailLoginButton = null;
		target._advancedSettings = null;

		this.salesforceButton.setOnClickListener(null);
		this.salesforceButton = null;
		this.emailButton.setOnClickListener(null);
		this.emailButton = null;
		this.advancedSettingsButton.setOnClickListener(null);
		this.advancedSettingsButton = null;
	}
}
