/*
 * Displays a styled progress bar that is visible as soon as the view is created, and nothing else.
 * There are no arguments, no event bus use and no click actions. The lifecycle overrides other
 * than view creation and destruction only call through to the base class.
 */
package com.prividor.android.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;

import app.util.ProgressBarStyler;

/**
 * Shows a progress bar while the Salesforce sign-in is being verified.
 */
public class SalesforceVerificationFragment extends BaseFragment {

    @BindView(R.id.progress_bar)
    ProgressBar _progressBar;

    private Unbinder _unbinder;

    /**
     * Unlike the sign-in fragment's reset, this one leaves the bar shown.
     */
    public void resetProgressBar() {
        ProgressBarStyler.styleProgressBar(_progressBar);
        showProgressBar();
    }

    /**
     * There is no null check, so this is valid only between binding in onCreateView() and
     * unbinding in onDestroyView().
     */
    public void showProgressBar() {
        _progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_salesforce_verify, container,false);
        _unbinder = ButterKnife.bind(this,view);

        resetProgressBar();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Drops the bar reference once the view is destroyed.
        _unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
