/*
 * Shows an error screen after a failed sign-in, with a message chosen from a reason string and a
 * link back to the welcome screen. newInstance() stores the reason both in a field and in the
 * arguments bundle. onCreate() reads it again from the arguments, so the reason is still there
 * when the fragment is recreated. Views are bound in onCreateView(), the message is updated in
 * onResume(), and tapping the link posts a welcome-screen event on the account manager's event
 * bus.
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
import app.prefs.ShowWelcomeScreenEvent;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;

/**
 * Shown when Salesforce sign-in fails.
 */
public class SalesforceSignInErrorFragment extends BaseFragment {
    public static final String TAG = SalesforceSignInErrorFragment.class.getSimpleName();

    private static final String ARG_ERROR_REASON = "error_reason";

    @BindView(R.id.back_to_sign_in)
    TextView _backToSignIn;

    @BindView(R.id.error_message)
    TextView _errorMessage;

    private Unbinder _unbinder;

    /**
     * Package-visible reason string. Null, empty or unrecognised values leave the message the
     * layout already shows.
     */
    String errorReason;

    /**
     * Only a case-insensitive match on the one known login-disabled reason replaces the text with
     * the no-access string. Every other value keeps the layout's text. This method writes to
     * _errorMessage, so it must run only while the views are bound.
     */
    private void updateErrorMessage() {
        if ((errorReason != null) && (!errorReason.isEmpty())) {
            if (errorReason.compareToIgnoreCase("salesforce_login_disabled") == 0) {
                _errorMessage.setText(R.string.salesforce_signin_no_access_error_text);
            }
        }
    }

    /**
     * The reason is held in a field set here and in the arguments bundle.
     */
    public static SalesforceSignInErrorFragment newInstance(String errorReason) {
        SalesforceSignInErrorFragment frag = new SalesforceSignInErrorFragment();
        frag.setErrorReason(errorReason);
        Bundle args = new Bundle();
        args.putString(ARG_ERROR_REASON, errorReason);
        frag.setArguments(args);
        return frag;
    }

    private void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_salesforce_sign_in_error,container,false);
        // The Unbinder is kept so that onDestroyView() can release the bound views.
        _unbinder = ButterKnife.bind(this,view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reading the arguments covers recreation. In that case the field set by newInstance()
            // is gone, but the bundle is restored.
            errorReason = getArguments().getString(ARG_ERROR_REASON);
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        _unbinder.unbind();
    }

    @Override
    public void onPause() {
        getApp().getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, which is after onCreateView() has bound _errorMessage.
        updateErrorMessage();
    }

    @OnClick(R.id.back_to_sign_in)
    public void onClickCancel() {
        // The only action is posting a ShowWelcomeScreenEvent on the account event bus. Whoever listens
        // decides where to go back to.
        ShowWelcomeScreenEvent prefListener = new ShowWelcomeScreenEvent();
        AccountManager.getInstance().getEventBus().post(prefListener);
    }
}
