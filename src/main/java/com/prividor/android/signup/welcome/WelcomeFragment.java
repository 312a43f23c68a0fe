/*
 * Shows the welcome screen, whose three controls start Salesforce sign-in, open email sign-in or
 * open the environment settings screen; the two sign-in choices are posted as events on the app's
 * event bus rather than handled here. Each time the screen resumes it looks up the device's
 * account names and, if there are any, shows IdentitySelectorFragment as a child dialog so the
 * user can pick one.
 */
package com.prividor.android.signup.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.signup.EnvironmentSettingsActivity;
import com.prividor.android.signup.WorkEmailAccountLookup;

import app.core.AppLogger;
import app.model.results.StartSalesforceSignInEvent;
import app.prefs.ShowEmailSignInEvent;
import app.util.DisplayUtils;

public class WelcomeFragment extends BaseFragment
{
	public static final String TAG = WelcomeFragment.class.getSimpleName();

	private Unbinder unbinder;
	@BindView(R.id.salesforce_signin_button)
	Button _salesforceLoginButton;
	@BindView(R.id.email_login_button)
	TextView _emailLoginButton;
	@BindView((R.id.advanced_settings))
	TextView _advancedSettings;

	/**
	 * Creates a new WelcomeFragment.
	 *
	 * @return a WelcomeFragment
	 */
	public static WelcomeFragment newInstance()
	{
		return new WelcomeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
		unbinder = ButterKnife.bind(this, rootView);

		// Both sign-in buttons get the same font resource; the settings link keeps the layout's
		// font.
		DisplayUtils.setFontFromResource(_salesforceLoginButton, 6);
		DisplayUtils.setFontFromResource(_emailLoginButton, 6);

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Unbinding clears the three view fields and their click listeners once the view is gone.
		unbinder.unbind();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppLogger.logResourceMessage(R.string.screen_signup_welcome);
		// the account names are looked up here; when the device has any, the identity selector lists them
		if (!WorkEmailAccountLookup.create().getAccountNames().isEmpty() && getChildFragmentManager().findFragmentByTag(IdentitySelectorFragment.TAG) == null) {
			// The tag lookup stops a second selector being shown on each resume while the first is
			// still attached.
			new IdentitySelectorFragment().show(getChildFragmentManager(), IdentitySelectorFragment.TAG);
		}
	}

	@OnClick(R.id.salesforce_signin_button)
	public void onClickSalesforceSignIn()
	{
		// Only an event is posted; whatever listens on the bus carries out the sign-in.
		getApp().getEventBus().post(new StartSalesforceSignInEvent());
	}

	/*
	Opens the environment settings screen.
	 */
	@OnClick(R.id.advanced_settings)
	public void onClickAdvancedSettings()
	{
		final Intent intent = new Intent(this.getContext(), EnvironmentSettingsActivity.class);
		this.startActivity(intent);
	}

	@OnClick(R.id.email_login_button)
	public void onClickEmailSignIn()
	{
		// As with Salesforce sign-in, the email sign-in screen is requested through the event bus.
		getApp().getEventBus().post(new ShowEmailSignInEvent());
	}
}
