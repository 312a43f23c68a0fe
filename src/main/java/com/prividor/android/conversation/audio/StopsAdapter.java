/*
 * Shows route stops in a list, each row with the stop label, the formatted start time and the stop
 * name on one line. The primaryLayout flag chooses which of two row layouts is inflated; both
 * layouts must contain the three ids that getView looks up.
 */
package com.prividor.android.conversation.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prividor.android.R;
import com.prividor.android.api.Stops;

import java.util.List;

import app.util.TimeFormats;

public class StopsAdapter extends ArrayAdapter<Stops> {
  final Context context;
  final LayoutInflater inflater;
  boolean primaryLayout;

  public StopsAdapter(Context context, List<Stops> objects) {
    super(context, 0, objects);
    this.context = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * The flag only affects rows inflated from now on: a recycled view keeps the layout it was
   * inflated with, so set this before the list first shows rows.
   */
  public void setPrimaryLayout(boolean primaryLayout) {
    this.primaryLayout = primaryLayout;
  }

  @Override public boolean hasStableIds() {
    return false;
  }

  @Override public View getView(int position, View view, ViewGroup parent) {
    if (view == null) {
      if (primaryLayout) {
        view = inflater.inflate(R.layout.route_stops_list_item_primary, parent, false);
      } else {
        view = inflater.inflate(R.layout.route_stops_list_item, parent, false);
      }
    }

    Stops item = getItem(position);

    // There is no holder cache here, so these three lookups run on every bind.
    TextView label = view.findViewById(R.id.stop_label);
    TextView startTime = view.findViewById(R.id.start_time);
    TextView address = view.findViewById(R.id.stop_address);

    label.setText(item.getLabel());
    if (item.getStart() != null) {
      String startTimeDisplay = TimeFormats.formatParsedTime(context, item.getStart());
      startTime.setText(startTimeDisplay);
    } else {
      // The time is cleared so that a recycled row does not keep the previous stop's time.
      startTime.setText("");
    }
    // Newlines are flattened, so "Main St\nSuite 2" becomes "Main St Suite 2"; a null name shows
    // as empty text.
    String formattedName = item.getName() != null ? item.getName().replaceAll("\n", " ") : "";
    address.setText(formattedName);

    return view;
  }
}
