/*
 * Runs the remote recipient search in performFiltering, which Android's Filter calls off the UI
 * thread, then passes the list to the listener in publishResults. For organization accounts it
 * also appends an "All Users" list entry when the query begins with a or u in either case.
 */
package com.prividor.android.bulletins.composer.autocomplete;

import android.widget.Filter;

import com.prividor.android.api.admin.BulletinList;
import com.prividor.android.bulletins.DisplayableSender;

import java.util.List;

public class RecipientFilter extends Filter {

    private ResultsListener<DisplayableSender> listener;
    private RecipientSearch searcher;

    public RecipientFilter(ResultsListener<DisplayableSender> listener) {
        this.listener = listener;
        searcher = new RecipientSearch();
    }

    @Override
    protected FilterResults performFiltering(CharSequence rawQuery) {
        FilterResults filterResults = new FilterResults();
        // A null or empty query leaves values null and count 0, so the listener receives null and
        // clears its suggestions.
        if (rawQuery != null && rawQuery.length() != 0) {

            String query = rawQuery.toString();
            List<DisplayableSender> results = searcher.search(query);

            // Offer the "All Users" entry when the query may start it
            if (searcher.isOrganization() && (query.startsWith("a", 0) ||
                    query.startsWith("A", 0) || query.startsWith("u", 0) || query.startsWith("U", 0))) {
                BulletinList all = new BulletinList();
                // The entry is recognised elsewhere by its name, not this id.
                all.setId(0L);
                all.setName("All Users");
                results.add(all);
            }

            filterResults.values = results;
            filterResults.count = results.size();
        }
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence query, FilterResults results) {
        // values is null when the query was empty; onResults must accept that.
        List<DisplayableSender> resultSenders = (List<DisplayableSender>) results.values;
        listener.onResults(resultSenders);
    }
}
