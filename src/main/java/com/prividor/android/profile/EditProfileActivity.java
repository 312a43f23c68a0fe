/*
 * Activity hosting a four-step profile flow in one fragment container: step 0 edits the profile, 1
 * enters a phone number, 2 selects a phone code and 3 confirms the number. Event bus events and
 * the back key set currentStep and call showStep, which reuses or creates that step's fragment and
 * swaps it in with a slide direction. The activity listens to the bus only between onResume and
 * onPause, so events posted while it is paused are not handled here. The step survives recreation
 * through the saved state bundle.
 */
package com.prividor.android.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prividor.android.R;
import com.prividor.android.activity.ToolbarActivity;

import app.core.AccountManager;
import app.prefs.ShowEnterPhoneNumberEvent;
import app.prefs.PhoneVerificationFinishedEvent;
import app.prefs.ShowEditProfileEvent;
import app.prefs.ShowPhoneNumberConfirmationEvent;
import app.prefs.ShowSelectPhoneCodeEvent;
import app.util.ActivityTransitions;

public class EditProfileActivity extends ToolbarActivity {
    private static final String PROFILE_STATE_EXTRA = "profile_state_extra";
    private static final String PROFILE_ENTRY_SOURCE_EXTRA = "profile_entry_source_extra";
    /**
     * These are entry-source values read from the start intent's extra. A missing extra reads as
     * -1, which matches neither.
     */
    private static final int ENTRY_SOURCE_GROUP_MEMBERS = 22;
    private static final int ENTRY_SOURCE_NEW_PHONE_NUMBER = 23;

    private int currentStep;

    public static Intent createIntent(Context context) {
        return new Intent(context, EditProfileActivity.class);
    }

    /**
     * A successful verification shows a toast, and either way the flow then ends. An entry from
     * group members or a new phone number finishes with RESULT_OK, while any other entry returns
     * to step 0 with a forward slide.
     */
    private void handlePhoneVerifiedResult(boolean isVerified) {

        if (isVerified) {
            Toast.makeText(getApplicationContext(), getString(R.string.editProfileActivity_verify_phone_toast), Toast.LENGTH_LONG).show();
        }

        if (isEntryFromProfile()) {
            setResult(RESULT_OK);
            finish();
        } else {
            currentStep = 0;
            showStep(0);
        }
    }

    /**
     * Looks up the step's fragment by tag, so one already held by the fragment manager is reused
     * instead of creating a duplicate.
     */
    private void showStep(int direction) {
        Fragment currentFragment = null;
        String fragmentTag = null;

        if (currentStep == 0) {
            currentFragment = getSupportFragmentManager().findFragmentByTag(EditProfileFragment.TAG);

            if (currentFragment == null) {
                currentFragment = new EditProfileFragment();
            }

            fragmentTag = EditProfileFragment.TAG;
        } else if (currentStep == 1) {
            currentFragment = getSupportFragmentManager().findFragmentByTag(EnterPhoneNumberFragment.TAG);

            if (currentFragment == null) {
                currentFragment = new EnterPhoneNumberFragment();
            }

            fragmentTag = EnterPhoneNumberFragment.TAG;
        } else if (currentStep == 2) {
            currentFragment = getSupportFragmentManager().findFragmentByTag(SelectPhoneCodeFragment.TAG);

            if (currentFragment == null) {
                currentFragment = new SelectPhoneCodeFragment();
            }

            fragmentTag = SelectPhoneCodeFragment.TAG;
        } else if (currentStep == 3) {
            currentFragment = getSupportFragmentManager().findFragmentByTag(PhoneNumberConfirmationFragment.TAG);

            if (currentFragment == null) {
                currentFragment = new PhoneNumberConfirmationFragment();
            }

            fragmentTag = PhoneNumberConfirmationFragment.TAG;
        }

        commitFragment(currentFragment, direction, fragmentTag);
    }

    public boolean isEntryFromNewPhoneNumber() {
        return getIntent() != null && getIntent().getIntExtra(PROFILE_ENTRY_SOURCE_EXTRA, -1) == ENTRY_SOURCE_NEW_PHONE_NUMBER;
    }

    public boolean isEntryFromGroupMembers() {
        return getIntent() != null && getIntent().getIntExtra(PROFILE_ENTRY_SOURCE_EXTRA, -1) == ENTRY_SOURCE_GROUP_MEMBERS;
    }

    /**
     * True for either of the two entry sources. Such entries start at step 1 and leave the
     * activity instead of going back to step 0.
     */
    public boolean isEntryFromProfile() {
        return isEntryFromGroupMembers() || isEntryFromNewPhoneNumber();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityTransitions.exitToRight(this);
    }

    @Override
    public void onBackPressed() {

        // Leaving step 1 clears the temporary phone number before finishing or returning to the
        // profile step.
        if (currentStep == 1) {
            AccountManager.getInstance().getAccountPrefs().setTempPhoneNumber(null);

            if (isEntryFromProfile()) {
                setResult(RESULT_OK);
                finish();
            } else {
                currentStep = 0;
                showStep(1);
            }
        } else if (currentStep == 2) {
            currentStep = 1;
            showStep(1);
        } else if (currentStep == 3) {
            // Back from confirmation returns straight to step 0, skipping the number and code
            // steps.
            currentStep = 0;
            showStep(1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // Restore saved state
        currentStep = restoreStep(savedInstanceState);

        // Start on the root step if we're not resuming
        if (savedInstanceState == null) {
            // With saved state, the fragment manager restores the shown fragment itself, so only a
            // fresh start commits the first fragment here.
            showStep(0);
        }
    }

    public void onEventMainThread(ShowEditProfileEvent event) {
        currentStep = 0;
        showStep(event.getDirection());
    }

    @Override
    protected void onPause() {
        AccountManager.getInstance().getEventBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AccountManager.getInstance().getEventBus().register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(PROFILE_STATE_EXTRA, currentStep);
    }

    /**
     * Picks the starting step in priority order: saved state first (0 if the key is absent), then
     * the intent's step extra only while the app is in the background, then step 1 for profile
     * entries, otherwise 0. For example, a group-members entry with no saved state and no
     * background start yields 1.
     */
    private int restoreStep(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // First, try restoring from the state saved with the page.
            return savedInstanceState.getInt(PROFILE_STATE_EXTRA);
        } else if (AccountManager.isAppBackground() && getIntent() != null &&
                getIntent().hasExtra(PROFILE_STATE_EXTRA)) {

            // Second, try restoring from the start intent, but only if the app was in the background.
            return getIntent().getIntExtra(PROFILE_STATE_EXTRA, 0);
        } else if (isEntryFromProfile()) {
            // If we came from the profile page, then we shouldn't show the initial step.
            return 1;
        } else {
            return 0;
        }
    }

    public void onEventMainThread(ShowEnterPhoneNumberEvent event) {
        currentStep = 1;
        showStep(event.getDirection());
    }

    /**
     * Uses direction 0, so selecting a phone code always slides forward.
     */
    public void onEventMainThread(ShowSelectPhoneCodeEvent event) {
        currentStep = 2;
        showStep(0);
    }

    private void commitFragment(Fragment currentFragment, int direction, String fragmentTag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Direction 0 slides the new fragment in from the right, and any other value slides it in
        // from the left, as used for back navigation.
        if (direction == 0) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }

        fragmentTransaction.replace(R.id.fragmentContainer, currentFragment, fragmentTag);
        fragmentTransaction.commit();
    }

    public void onEventMainThread(ShowPhoneNumberConfirmationEvent event) {
        currentStep = 3;
        showStep(0);
    }

    public void onEventMainThread(PhoneVerificationFinishedEvent event) {
        handlePhoneVerifiedResult(event.isVerified());
    }
}
