/*
 * Holds the autocomplete suggestion list shown under the recipient field. A RecipientFilter
 * created by getFilter runs each search and hands the list back through onResults, which drops
 * senders already chosen and refreshes the rows. The list given to the constructor is the same
 * list the ArrayAdapter shows, so clearing and refilling it changes what getView reads. getView
 * reuses or inflates a SuggestedRecipientView row and binds the sender at that position.
 */
package com.prividor.android.bulletins.composer.autocomplete;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.prividor.android.R;
import com.prividor.android.bulletins.DisplayableSender;

import java.util.ArrayList;
import java.util.List;

public class RecipientAdapter extends ArrayAdapter<DisplayableSender> implements Filterable, ResultsListener<DisplayableSender> {

    private final LayoutInflater inflater;
    private List<DisplayableSender> suggestions = new ArrayList<>();
    private List<DisplayableSender> excluded = new ArrayList<>();

    public RecipientAdapter(Context context, List<DisplayableSender> suggestions) {
        // The resource id is -1 because getView inflates its own row layout, so ArrayAdapter's
        // default view is never used.
        super(context, -1, suggestions);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.suggestions = suggestions;
    }

    private void showSuggestions(List<DisplayableSender> results) {
        suggestions.clear();
        // This edits the caller's list in place and matches by DisplayableSender equals; excluded
        // is the view's live recipients list, stored by reference.
        results.removeAll(excluded);
        suggestions.addAll(results);
        notifyDataSetChanged();
    }

    private void clearSuggestions() {
        suggestions.clear();
        notifyDataSetInvalidated();
    }

    @Override
    public void onResults(List<DisplayableSender> results) {
        // A null list (from an empty query) and an empty list both clear the rows and invalidate,
        // rather than show nothing as a data change.
        if (results != null && results.size() > 0) {
            showSuggestions(results);
        } else {
            clearSuggestions();
        }
    }

    public void setExcludedRecipients(List<DisplayableSender> excluded) {
        this.excluded = excluded;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new filter, and with it a new RecipientSearch that reloads
        // organization info.
        return new RecipientFilter(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_bulletin_recipient, parent, false);
        }
        SuggestedRecipientView suggestedRecipientView = (SuggestedRecipientView) view;
        DisplayableSender sender = getItem(position);
        suggestedRecipientView.bind(sender);
        return view;
    }
}
