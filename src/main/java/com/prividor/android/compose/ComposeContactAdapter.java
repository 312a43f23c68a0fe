/*
 * Backs a list with at most one row, showing a free-typed email address stored through setEmail.
 * getCount reports a row whenever the address is non-null, and getView reuses or inflates the
 * mixed composer row, hides its contact, group, name and selection parts and fills in the
 * custom-email text.
 */
package com.prividor.android.compose;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prividor.android.R;

import app.core.util.StringUtils;

public class ComposeContactAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private String customEmail;

    public ComposeContactAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Shows only the custom-email icon and text, whatever the row showed before.
     */
    private void configureCustomEmailRow(View v) {
        v.findViewById(R.id.composer_contact_avatar_container).setVisibility(View.GONE);
        v.findViewById(R.id.composer_group_avatar_container).setVisibility(View.GONE);
        v.findViewById(R.id.composer_name_email_container).setVisibility(View.GONE);
        v.findViewById(R.id.select_icons_container).setVisibility(View.GONE);
        v.findViewById(R.id.composer_custom_email_icon).setVisibility(View.VISIBLE);
        v.findViewById(R.id.composer_contact_custom_email).setVisibility(View.VISIBLE);
    }

    /**
     * False for an empty string too, even though getCount still reports one row for it.
     */
    public boolean hasEmail() {
        return (!StringUtils.isNullOrEmpty(getEmail()));
    }

    @Override
    public int getCount() {
        // Only null hides the row; setEmail("") still yields one row with empty text.
        return customEmail == null ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        return customEmail;
    }

    @Override
    public long getItemId(int position) {
        return -12345;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled view is kept only when its id matches; anything else is replaced by a fresh
        // inflate.
        if (v == null || v.getId() != R.id.list_item_composer_contact) {
            v = inflater.inflate(R.layout.list_item_composer_mixed, parent, false);
        }

        // Visibility is reset on every call, so a reused view shows only the custom-email parts.
        configureCustomEmailRow(v);
        TextView tv = v.findViewById(R.id.composer_contact_custom_email);
        tv.setText(customEmail);

        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public String getEmail() {
        return customEmail;
    }

    public void setEmail(String email) {
        this.customEmail = email;
    }

}
