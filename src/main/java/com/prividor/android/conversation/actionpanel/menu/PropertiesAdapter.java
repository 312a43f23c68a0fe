/*
 * Shows a list of Property name/value pairs, one row each, for an AdapterView. Row views are
 * recycled with a PropertyViewHolder kept in the view's tag, so the view lookups run only when a
 * row is first inflated.
 */
package com.prividor.android.conversation.actionpanel.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.AccountManager;

import com.prividor.android.R;

import java.util.ArrayList;
import java.util.List;

public class PropertiesAdapter extends BaseAdapter {

    /**
     * The constructor replaces this initial list with the caller's list object.
     */
    List<Property> properties = new ArrayList<Property>();

    public PropertiesAdapter(List<Property> properties) {
        this.properties = properties;
    }

    @Override
    public int getCount() {
        return properties.size();
    }

    @Override
    public Property getItem(int i) {
        // A position past the end gives null instead of throwing.
        if(i >= properties.size()) {
            return null;
        }

        return properties.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    class PropertyViewHolder {
        TextView nameView;
        TextView valueView;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        PropertyViewHolder holder;
        if (view == null) {
            // Inflates with the account's context rather than the parent view's.
            LayoutInflater inflater = LayoutInflater.from(AccountManager.getInstance().getContext());
            view = inflater.inflate(R.layout.list_item_action_panel_properties, viewGroup, false);

            holder = new PropertyViewHolder();

            holder.nameView = view.findViewById(R.id.item_property_name);
            holder.valueView = view.findViewById(R.id.item_property_value);

            view.setTag(holder);
        } else {
            holder = (PropertyViewHolder)view.getTag();
        }

        Property property = getItem(i);
        holder.nameView.setText(property.name);
        holder.valueView.setText(property.value);

        return view;
    }
}
