/*
 * Lists saved environments, each an alias mapped to an address string, lets the user mark one as
 * selected or delete it through a long-press menu, and opens NewEnvironmentActivity to add more.
 * The map and the selected alias are loaded from EnvironmentPreferences in onResume, edited in
 * memory by the context menu handler, and written back in onPause. Because of that, the list and
 * the stored preferences are brought back into step each time the screen leaves or returns to the
 * front. EnvironmentAdapter keeps its own list of the map's entries, so it must be refreshed after
 * the map changes. View fields are bound in onCreate and released in onDestroy.
 */
package com.prividor.android.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.prividor.android.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class EnvironmentSettingsActivity extends AppCompatActivity {

    private Unbinder unbinder;

    /**
     * Alias-to-address map loaded in onResume; deletions change it directly and onPause saves it
     * whole.
     */
    Map<String, Object> environments;

    EnvironmentAdapter adapter;
    /**
     * Alias of the selected environment, matched against map keys without regard to letter case.
     */
    String selectedEnvironment = "";

    @BindView(R.id.environment_list_view)
    ListView _environmentListView;

    @BindView(R.id.tv_add_environment)
    TextView _addEnvironment;

    @BindView(R.id.toolbar)
    Toolbar _toolbar;

    /**
     * Must run after binding because it uses _toolbar; the up arrow it enables is handled in
     * onOptionsItemSelected.
     */
    public void setupToolbar(){
        setSupportActionBar(_toolbar);

        ActionBar toolbarbar = getSupportActionBar();
        if (toolbarbar != null) {
            toolbarbar.setTitle(R.string.salesforce_advanced_settings_text);
            toolbarbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @OnClick(R.id.tv_add_environment)
    public void onAddEnvironment(){
        // Leaving this screen triggers onPause, which saves current edits before the new screen
        // opens, and coming back triggers onResume, which reloads the list.
        Intent intent = new Intent(this, NewEnvironmentActivity.class);
        startActivity(intent);
    }

    /**
     * Turns a snapshot of map entries into rows showing the alias, the host and a checkmark on the
     * selected alias.
     */
    public class EnvironmentAdapter extends BaseAdapter {
        private ArrayList entries = new ArrayList();
        private String selectedKey = "";

        public EnvironmentAdapter(Map<String,Object> entries, String selected) {
            // Copies the entry set into a list so rows can be reached by position; row order
            // follows the map's iteration order.
            this.entries.addAll(entries.entrySet());
            this.selectedKey = selected;
        }

        public void updateEntries(Map<String,Object> entries, String selected) {
            // A fresh list replaces the old one rather than clearing it, then notifyDataSetChanged
            // redraws the rows.
            this.entries = new ArrayList();
            this.entries.addAll(entries.entrySet());
            this.selectedKey = selected;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // Reuses a recycled row when one is passed in and inflates a new one only otherwise.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.environment_list_item, parent, false);
            }

            Map.Entry<String, String> entry = getItem(pos);
            String environmentDisplayName = "";
            // Shows just the host when the value parses as a URL; a value without a known protocol
            // throws MalformedURLException and is shown unchanged.
            try {
                URL url = new URL(entry.getValue());
                environmentDisplayName = url.getHost();
            } catch (MalformedURLException mx) {
                environmentDisplayName = entry.getValue();
            }
            TextView alias = view.findViewById(R.id.alias_text);
            alias.setText(entry.getKey());

            TextView env = view.findViewById(R.id.hostname_text);
            env.setText(environmentDisplayName);

            View checkmark = view.findViewById(R.id.checkIcon);
            // The match ignores case, so a selected "production" checks the row keyed
            // "Production"; every other row hides its checkmark.
            checkmark.setVisibility(selectedKey.compareToIgnoreCase(entry.getKey()) == 0? View.VISIBLE : View.GONE);

            return view;
        }

        @Override
        public Map.Entry<String, String> getItem(int pos) {
            return (Map.Entry<String, String>) entries.get(pos);
        }

        public void setSelectedKey(String selectedKey) {
            this.selectedKey = selectedKey;
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the list position of the long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.selecte_action:
                if (info != null && adapter.getItem(info.position) != null) {
                    selectedEnvironment = adapter.getItem(info.position).getKey();
                    adapter.setSelectedKey(selectedEnvironment);
                }
                return true;
            case R.id.delete_action:
                if (info != null) {
                    String toDeleteKey = adapter.getItem(info.position).getKey();
                    // The two built-in aliases are refused in any letter case with a toast, and
                    // the map stays unchanged.
                    if (toDeleteKey.compareToIgnoreCase("Production") == 0 || toDeleteKey.compareToIgnoreCase("Sandbox") == 0) {
                        Toast.makeText(this, getString(R.string.salesforce_cannot_delete_prod_sandbox_msg), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Deleting the selected alias falls back to Production, which the check above
                    // keeps from being deleted.
                    if (toDeleteKey.compareToIgnoreCase(selectedEnvironment) == 0) {
                        selectedEnvironment = "Production";
                    }
                    // Removes through the iterator so the map isn't changed behind an open
                    // iteration; stops at the first case-insensitive match and rebuilds the
                    // adapter from the updated map.
                    for (Iterator<Map.Entry<String, Object>> it = environments.entrySet().iterator();
                         it.hasNext(); ) {
                        Map.Entry<String, Object> entry = it.next();
                        if (toDeleteKey.compareToIgnoreCase(entry.getKey()) == 0) {
                            it.remove();
                            adapter.updateEntries(environments, selectedEnvironment);
                            break;
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle indanceState){
        super.onCreate(indanceState);

        setContentView(R.layout.activity_environment_settings);
        // Binding has to follow setContentView so the views exist, and precede setupToolbar, which
        // uses _toolbar.
        unbinder = ButterKnife.bind(this);
        setupToolbar();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Supplies the select and delete actions handled in onContextItemSelected.
        inflater.inflate(R.menu.menu_select_delete, menu);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Clears the bound view fields and the add-button listener once the activity is gone.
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
    protected void onPause() {
        super.onPause();
        // Runs each time the screen leaves the foreground, so edits are saved even if the activity
        // is never resumed.
        EnvironmentPreferences.getInstance().saveEnvironments(environments);
        EnvironmentPreferences.getInstance().setDefaultEnvironment(selectedEnvironment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        environments = EnvironmentPreferences.getInstance().loadEnvironmentMap();
        selectedEnvironment = EnvironmentPreferences.getInstance().getDefaultEnvironment();

        // A new adapter is built on each resume from the freshly loaded data, replacing any
        // earlier one.
        adapter = new EnvironmentAdapter(environments, selectedEnvironment);
        registerForContextMenu(_environmentListView);
        _environmentListView.setAdapter(adapter);
    }

}
