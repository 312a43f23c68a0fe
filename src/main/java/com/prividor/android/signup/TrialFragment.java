/*
 * Shows a trial screen whose text and main-button action depend on two arguments set by
 * newInstance(): whether the trial has expired, and the subscription type. onResume() reads them
 * and reconfigures the views each time. An expired trial offers emailing and calling sales, "none"
 * offers starting a trial, "trial" offers joining one, and "demo" goes straight to the inbox.
 * Starting or joining sends an analytics call on the app executor and opens the inbox without
 * waiting for it.
 */
package com.prividor.android.signup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.prividor.android.inbox.InboxActivity;

import app.core.AccountManager;
import app.tasks.BaseTask;
import app.util.ActivityTransitions;
import app.util.DisplayUtils;

public class TrialFragment extends BaseFragment {
    public static final String TAG = TrialFragment.class.getSimpleName();

    @BindView(R.id.title_text_view)
    TextView _titleTextView;

    @BindView(R.id.message_text_view)
    TextView _messageTextView;

    @BindView(R.id.get_started_button)
    Button _getStartedButton;

    @BindView(R.id.call_sales_button)
    Button _callSalesButton;

    private Unbinder _unbinder;

    /**
     * These keys are used both by newInstance() and by the reads in onResume(), so they must stay in
     * step.
     */
    private static final String trialExpiredKey = "trialExpired";
    private static final String subscriptionTypeKey = "subscriptionType";

    /**
     * Opens the inbox with a slide transition, then finishes the hosting activity so that Back
     * does not return here. It needs the fragment to be attached, because getActivity() must be
     * non-null.
     */
    private void openInbox() {
        Intent intent = new Intent(getActivity(), InboxActivity.class);
        startActivity(intent);
        ActivityTransitions.slideRightToLeft(getActivity());
        getActivity().finish();
    }

    public View.OnClickListener getEmailSalesListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String addressee = getString(R.string.sales_email_account);
                String subject = getString(R.string.sales_email_subject);
                String message = getString(R.string.sales_email_content);

                // ACTION_SENDTO with a bare "mailto:" URI limits the handlers to email apps. The
                // recipient, subject and body are carried as extras.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{addressee});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);

                if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null || AccountManager.isAppBackground()) {
                    startActivity(emailIntent);
                }
            }
        };
    }

    public View.OnClickListener getJoinTrialListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics call runs on the executor, so openInbox() runs at once without
                // waiting for the call.
                getApp().getExecutor().execute(new BaseTask() {
                    @Override
                    protected void execute() throws Exception {
                        getApp().getApiClient().analyticsJoinTrial();
                    }
                });
                openInbox();
            }
        };
    }

    public View.OnClickListener getStartTrialListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().getExecutor().execute(new BaseTask() {
                    @Override
                    protected void execute() throws Exception {
                        getApp().getApiClient().analyticsStartTrial();
                    }
                });
                openInbox();
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no arguments, the layout's default text stays and the main button gets no click
        // listener.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getBoolean returns false when the key is missing, so the not-expired branch runs.
            boolean trialExpired = bundle.getBoolean(trialExpiredKey);
            String subscriptionType = bundle.getString(subscriptionTypeKey);

            if (trialExpired) {
                _titleTextView.setText(R.string.your_free_trial_is_over);
                _messageTextView.setText(R.string.your_free_trial_is_over_message);
                _getStartedButton.setText(R.string.email_sales);
                _getStartedButton.setOnClickListener(getEmailSalesListener());
                _callSalesButton.setVisibility(View.VISIBLE);
            } else {
                // TextUtils.equals accepts null. A null or unknown type matches no branch and
                // keeps the default text, but the call button is still hidden.
                if (TextUtils.equals(subscriptionType, "none")) {
                    _getStartedButton.setText(R.string.get_started);
                    _titleTextView.setText(R.string.start_your_free_trial);
                    _messageTextView.setText(R.string.start_your_free_trial_welcome);
                    _getStartedButton.setOnClickListener(getStartTrialListener());
                } else if (TextUtils.equals(subscriptionType, "trial")) {
                    _getStartedButton.setText(R.string.try_zinc);
                    _titleTextView.setText(R.string.join_your_free_trial);
                    _messageTextView.setText(R.string.join_your_free_trial_welcome);
                    _getStartedButton.setOnClickListener(getJoinTrialListener());
                } else if (TextUtils.equals(subscriptionType, "demo")) {
                    // The demo type leaves this screen at once. The line after this still runs
                    // while the activity finishes.
                    openInbox();
                }
                // INVISIBLE keeps the button's space in the layout, unlike GONE.
                _callSalesButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @OnClick(R.id.call_sales_button)
    public void onClickCallSales() {
        String number = getString(R.string.sales_phone_number);
        // The number comes from resources, and dialing is handed to the app's call router.
        getApp().getCallRouter().dialNumber(getActivity(), number);
    }

    /**
     * Both values go into the arguments bundle, so they survive recreation. onResume() reads them
     * back with the same keys.
     */
    public static TrialFragment newInstance(boolean trialExpired, String subscriptionType) {
        TrialFragment fragment = new TrialFragment();
        Bundle args = new Bundle();
        args.putBoolean(trialExpiredKey, trialExpired);
        args.putString(subscriptionTypeKey, subscriptionType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trial, container, false);
        _unbinder = ButterKnife.bind(this, view);

        // Fonts are applied once per view creation, right after binding, because the calls need
        // the bound views.
        DisplayUtils.setFontFromResource(_titleTextView, 6);
        DisplayUtils.setFontFromResource(_messageTextView, 4);
        DisplayUtils.setFontFromResource(_getStartedButton, 4);
        DisplayUtils.setFontFromResource(_callSalesButton, 4);

        return view;
    }
}
