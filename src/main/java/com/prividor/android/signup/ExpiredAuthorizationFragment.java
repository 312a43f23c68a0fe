/*
 * Shows a layout with a try-again button; a click signs the app out and then posts
 * ShowWelcomeScreenEvent on the app's event bus. Each resume logs a screen message. The button is
 * bound in onCreateView and released in onDestroyView.
 */
package com.prividor.android.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import app.core.AppLogger;
import app.prefs.ShowWelcomeScreenEvent;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;

/**
 * Shows a try-again button. Tapping it resets the app and dispatches a ShowWelcomeScreenEvent.
 */
public class ExpiredAuthorizationFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = ExpiredAuthorizationFragment.class.getSimpleName();

    private Unbinder unbinder;

    @BindView(R.id.tryAgainButton)
    Button _tryAgainButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_expired_authorization, root, false);
        // Keeps the unbinder so onDestroyView can clear the button field.
        unbinder = ButterKnife.bind(this, v);

        // The fragment is its own click listener; onClick ignores which view was tapped because
        // only this button is wired to it.
        _tryAgainButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs on every resume, including returns from the background, not only on first display.
        AppLogger.logResourceMessage(R.string.screen_signup_expiredCode);
    }

    @Override
    public void onClick(View view) {
        // Reset runs before the dispatch, so the ShowWelcomeScreenEvent sees the reset state.
        getApp().signOut();
        getApp().getEventBus().post(new ShowWelcomeScreenEvent());
    }
}
