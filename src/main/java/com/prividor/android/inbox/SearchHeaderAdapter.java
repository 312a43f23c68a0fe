/*
 * Supplies a single header row for search results, showing the total hit count and a filter
 * button. setTotalResults formats the count text and redraws, while clearTotalText empties it
 * without redrawing. Each bind labels the button with the number of active filters from
 * FilterPreferences. Tapping the button opens SearchFilterActivity and saves the current query
 * through SearchQueryPrefs.
 */
package com.prividor.android.inbox;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.prividor.android.R;
import com.prividor.android.conversation.SearchQueryPrefs;
import com.prividor.android.inbox.filter.FilterPreferences;
import com.prividor.android.inbox.filter.SearchFilterActivity;

/**
 * Displays a search header view with the total results and a filter button.
 */
public class SearchHeaderAdapter extends BaseAdapter {
  private final LayoutInflater inflater;
  Context context;
  /**
   * Empty until setTotalResults is called. clearTotalText resets it, but the row shows the change
   * only on its next bind.
   */
  String totalText = "";
  String query;

  public SearchHeaderAdapter(Context context) {
    this.context = context;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public void setTotalResults(int totalHits, String query) {
    totalText = context.getString(R.string.search_results_total_text, totalHits);
    this.query = query;
    notifyDataSetChanged();
  }

  /**
   * Only stores the query used by the filter button; unlike setTotalResults it does not redraw.
   */
  public void setQuery(String query) {
    this.query = query;
  }

  public void clearTotalText(){
    totalText="";
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public int getCount() {
    // The adapter always has exactly one header row.
    return 1;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {

    // Reuse the recycled header view if possible, otherwise inflate a new one
    SearchHeaderViewHolder holder;
    // Inflates again unless the recycled view passes all three checks; otherwise its holder is
    // reused.
    if (view == null || !(view.getTag() instanceof SearchHeaderViewHolder) || view.getId() != R.layout.search_filter_header_layout) {
      view = inflater.inflate(R.layout.search_filter_header_layout, parent, false);
      holder = new SearchHeaderViewHolder();
      holder.totalResultsText = view.findViewById(R.id.total_request_results);
      holder.filterButton = view.findViewById(R.id.filter_button);
      view.setTag(holder);
    } else {
      holder = (SearchHeaderViewHolder) view.getTag();
    }

    // With active filters the button shows their count; for example, 2 active filters are
    // formatted into search_filter_selected_title. With none it shows the plain title.
    if (FilterPreferences.getInstance().countActiveFilters() > 0) {
      holder.filterButton.setText(context.getString(R.string.search_filter_selected_title, FilterPreferences.getInstance().countActiveFilters()));
    } else {
      holder.filterButton.setText(context.getString(R.string.search_filter_title));
    }

    // The listener reads the query field at tap time, so a later setQuery is picked up without
    // rebinding.
    holder.filterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(context, SearchFilterActivity.class);
        context.startActivity(intent);
        //Save the query/search text on click of filter button
        SearchQueryPrefs.saveSearchQuery(query);
      }
    });

    // Populate the view with summarized data on the Total search results
    holder.totalResultsText.setText(totalText);

    return view;
  }

  private static class SearchHeaderViewHolder {
    protected TextView totalResultsText;
    protected Button filterButton;
  }

}
