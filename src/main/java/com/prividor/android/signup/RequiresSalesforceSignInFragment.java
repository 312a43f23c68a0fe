/*
 * Inflates a layout holding the Salesforce sign-in button and an error-message text, binding them
 * with ButterKnife from onCreateView until onDestroyView unbinds them. A button click posts an
 * event on the AccountManager bus. The fragment does not register on the bus in the methods shown
 * here, but onPause unregisters it from the bus returned by getApp().
 */
package com.prividor.android.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import app.core.AccountManager;
import app.model.results.StartSalesforceSignInEvent;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;

/**
 * Shown when Salesforce sign-in is required. Its button posts StartSalesforceSignInEvent, which LoginActivity handles by
 * opening the Salesforce sign-in screen.
 */
public class RequiresSalesforceSignInFragment extends BaseFragment{

    /**
     * LoginActivity uses this tag when it swaps this fragment into its container.
     */
    public static final String fragmentTag = RequiresSalesforceSignInFragment.class.getSimpleName();

    @BindView(R.id.sign_in_with_sf_button)
    TextView _salesforceSignInButton;

    @BindView(R.id.error_message)
    TextView _errorMessage;

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_require_sf_sign_in, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbinding clears the bound view fields once the view is gone.
        unbinder.unbind();
    }

    @Override
    public void onPause(){
        getApp().getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @OnClick(R.id.sign_in_with_sf_button)
    public void onClickSignInSalesforce() {

        // LoginActivity receives this event only while it is registered, between its onResume and
        // onPause.
        AccountManager.getInstance().getEventBus().post(new StartSalesforceSignInEvent());

    }
}
