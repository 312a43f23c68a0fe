/*
 * Lets the user change or clear a stored homebase URL. loadCurrentUrl fills the text field from
 * the account preferences and keeps a copy in savedHomebaseUrl, and each text edit recomputes
 * which buttons are enabled. A button click records pendingHomebaseUrl and opens a confirm dialog.
 * Only onPositiveClick saves that value, resets the network clients, gives AccountManager the
 * application's API client and refreshes the buttons.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prividor.android.R;
import com.prividor.android.application.PrividorApplication;

import app.core.AccountManager;
import app.core.util.StringUtils;
import app.util.MessageDialogFragment;

public class EditHomebaseUrlActivity extends AppCompatActivity implements MessageDialogFragment.PositiveListener {
    public static Intent createIntent(Context context) {
        return new Intent(context, EditHomebaseUrlActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_homebase_url);

        // Views must be bound before loadCurrentUrl uses the text field and the buttons.
        ButterKnife.bind(this);

        appInstance = AccountManager.getInstance();
        // The cast expects AccountManager's context to be the PrividorApplication; any other
        // context throws ClassCastException.
        application = (PrividorApplication) appInstance.getContext();
        loadCurrentUrl();
    }

    private void loadCurrentUrl() {
        savedHomebaseUrl = appInstance.getAccountPrefs().getHomebaseUrl();
        if (savedHomebaseUrl != null) {
            // The text is filled in before the watcher is added, so it does not trigger
            // updateButtonStates; the explicit call at the end sets the first state.
            _editTextHomebaseUrl.setText(savedHomebaseUrl);
        }
        _editTextHomebaseUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtonStates();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        updateButtonStates();
    }

    /**
     * Clear is enabled only when a URL is saved. Change is enabled when the text differs from the
     * saved URL, or, with nothing saved, when the text is non-empty. Example: with "x" saved, text
     * "x" disables Change and editing it to "y" enables it.
     */
    private void updateButtonStates() {
        String currentUrl = _editTextHomebaseUrl.getText().toString();
        if (savedHomebaseUrl == null) {
            _buttonClearUrl.setEnabled(false);
            if (!StringUtils.isNullOrEmpty(currentUrl)) {
                _buttonChangeUrl.setEnabled(true);
            } else {
                _buttonChangeUrl.setEnabled(false);
            }
        } else {
            _buttonClearUrl.setEnabled(true);
            if (!savedHomebaseUrl.equals(currentUrl)) {
                _buttonChangeUrl.setEnabled(true);
            } else {
                _buttonChangeUrl.setEnabled(false);
            }
        }
    }

    private void showConfirmDialog(int titleResourceId, int messageResourceId) {
        MessageDialogFragment.AlertDialogBuilder alertDialogBuilder = new MessageDialogFragment.AlertDialogBuilder(this);
        alertDialogBuilder.setTitle(titleResourceId);
        alertDialogBuilder.setMessage(messageResourceId);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel);
        alertDialogBuilder.setPositiveButton(android.R.string.ok);
        alertDialogBuilder.setCanceledOnTouchOutside(true);
        // Nothing is stored here; changes take effect only in onPositiveClick.
        alertDialogBuilder.create().show(getSupportFragmentManager(), MessageDialogFragment.TAG);
    }

    @OnClick(R.id.button_change_url)
    public void onClickChangeUrl() {
        // Captured at click time, so this text is what gets saved on confirmation, not later
        // edits.
        pendingHomebaseUrl = _editTextHomebaseUrl.getText().toString();
        showConfirmDialog(R.string.EditHomebaseUrlActivity_change_url_title, R.string.EditHomebaseUrlActivity_enter_new_url_message);
    }

    @OnClick(R.id.button_clear_url)
    public void onClickClearUrl() {
        // null means the saved URL is removed once the user confirms.
        pendingHomebaseUrl = null;
        showConfirmDialog(R.string.EditHomebaseUrlActivity_change_url_title, R.string.EditHomebaseUrlActivity_clear_url_message);
    }

    @Override
    public void onPositiveClick(androidx.fragment.app.DialogFragment dialog) {
        appInstance.getAccountPrefs().setHomebaseUrl(pendingHomebaseUrl);
        // The network clients are reset after the new URL is stored and before the API client is
        // fetched from the application again.
        PrividorApplication.resetNetworkClients();
        appInstance.setApiClient(application.getApiClient());
        // The confirmed value becomes the new baseline for updateButtonStates; after a clear, the
        // buttons follow the case where nothing is saved.
        savedHomebaseUrl = pendingHomebaseUrl;
        updateButtonStates();
    }

    private String pendingHomebaseUrl;
    private String savedHomebaseUrl;
    private AccountManager appInstance;
    private PrividorApplication application;
    @BindView(R.id.editText_homebase_url)
    EditText _editTextHomebaseUrl;
    @BindView(R.id.button_change_url)
    Button _buttonChangeUrl;
    @BindView(R.id.button_clear_url)
    Button _buttonClearUrl;
}
