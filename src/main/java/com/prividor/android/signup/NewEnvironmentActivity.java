/*
 * Lets the user enter an alias and a host for a Salesforce environment, shows a preview of the
 * resulting URL, and saves the pair into EnvironmentPreferences as the selected environment. Views
 * are bound in onCreate, and the save button comes from the options menu's action view and starts
 * disabled. One text watcher, attached on the first resume, refreshes the preview on each edit and
 * enables save only when both fields are non-empty. Save stores the values and finishes, and the
 * toolbar home button acts as back.
 */
package com.prividor.android.signup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.prividor.android.R;

public class NewEnvironmentActivity extends AppCompatActivity {

    @BindView(R.id.et_alias)
    EditText alias;

    @BindView(R.id.connection_host_preview)
    TextView preview;

    @BindView(R.id.et_connection_host)
    EditText host;

    @BindView(R.id.toolbar)
    Toolbar _toolbar;

    /**
     * Not bound by ButterKnife; it is set in onCreateOptionsMenu and stays null until the menu is
     * created.
     */
    Button saveButton;

    EnvironmentTextWatcher textWatcher;

    private Unbinder unbinder;

    /**
     * Every edit to either field updates the preview first (onTextChanged) and then the save
     * button state (afterTextChanged).
     */
    class EnvironmentTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            updateSaveButtonState();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updatePreview();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
    }

    private void registerTextWatchers() {
        // Guards against repeated onResume calls, which would otherwise attach another watcher to
        // each field.
        if (textWatcher != null) return;
        textWatcher = new EnvironmentTextWatcher();
        host.addTextChangedListener(textWatcher);
        alias.addTextChangedListener(textWatcher);
    }

    public void saveEnvironment() {

        if (alias.getEditableText() != null && host.getEditableText() != null) {

            EnvironmentPreferences.getInstance()
                .setSelectedEnvironment(alias.getEditableText().toString(), host.getEditableText().toString());
            finish();
        }
    }

    public void setupToolbar() {
        setSupportActionBar(_toolbar);

        ActionBar app = getSupportActionBar();

        if (app != null) {
            app.setTitle(R.string.salesforce_environment_settings_title);
            app.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void updatePreview() {

        if (host.getEditableText() == null) return;

        try {
            if (!host.getEditableText().toString().startsWith("http")) {
                preview.setText("https://" + host.getEditableText().toString());
            } else {
                preview.setText(host.getEditableText().toString());
            }
        } catch(Exception e){
        }
    }

    public void updateSaveButtonState() {
        if (host.getEditableText() == null || alias.getEditableText() == null) return;

        // Both fields need at least one character; whitespace counts as content.
        if (host.getEditableText().toString().isEmpty() || alias.getEditableText().toString().isEmpty()) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_environment);
        unbinder = ButterKnife.bind(this);
        setupToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);

        MenuItem menuItem = menu.findItem(R.id.save_action);

        if (menuItem != null) {
            // The button lives in the menu item's action view, so its label is copied from the
            // item title.
            saveButton = menuItem.getActionView().findViewById(R.id.button);
            saveButton.setText(menuItem.getTitle());
            saveButton.setEnabled(false);
            saveButton.setOnClickListener(v -> saveEnvironment());
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs after super so the bound view fields are cleared once the activity is torn down.
        unbinder.unbind();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerTextWatchers();
    }
}
