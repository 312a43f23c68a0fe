/*
 * Drives an expandable list with one group: the group row shows the option at selectedIndex and
 * its children are the other options, in list order. The child list is rebuilt from the full list
 * on each call. After setSelectedIndex, the previously selected name reappears among the children
 * and the new one leaves them. Child ids are positions in the full option list, not in the child
 * list.
 */
package com.prividor.android.bulletins.composer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.prividor.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the "Sent As" name selector. The group shows the selected name and the
 * children show the remaining names.
 */
class SentAsAdapter extends BaseExpandableListAdapter {

  private Context context;
  private List<String> sentAsOptions;
  private int selectedIndex;

  SentAsAdapter(Context context, List<String> sentAsOptions, int selected) {
    this.context = context;
    this.sentAsOptions = sentAsOptions;
    this.selectedIndex = selected;
  }

  /**
   * Set the selected index for changing the "Sent As" name.
   * @param index The selected index to use for this "Sent As" name.
   */
  void setSelectedIndex(int index) {
    // Changing the index changes both the group label and which names are children, so the list is
    // told to refresh.
    selectedIndex = index;
    notifyDataSetChanged();
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Indexes the full option list directly; getGroupView relies on this to fetch the selected
    // name by its full-list index.
    return sentAsOptions.get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    // Maps a child position back to its full-list index: with options A, B, C and selection 1 the
    // children are A and C, so child 1 gets id 2. With duplicate names, indexOf returns the first
    // match.
    return sentAsOptions.indexOf(unselectedOptions().get(childPosition));
  }

  @Override
  public View getChildView(
      int groupPosition,
      final int childPosition,
      boolean isLastChild,
      View convertView,
      ViewGroup parent)
  {
    String text = unselectedOptions().get(childPosition);
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater)context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.list_item_bulletin_sent_as, null);
    }

    TextView textView = (TextView)convertView
        .findViewById(R.id.sent_as);
    textView.setText(text);
    return convertView;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    // One fewer than the option count when selectedIndex is in range; otherwise every option is a
    // child.
    return unselectedOptions().size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return groupPosition;
  }

  @Override
  public int getGroupCount() {
    // The selector is always a single collapsible header.
    return 1;
  }

  @Override
  public long getGroupId(int groupPosition) {
    return groupPosition;
  }

  @Override
  public View getGroupView(
      int groupPosition,
      boolean isExpanded,
      View convertView,
      ViewGroup parent)
  {
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater)context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.list_item_bulletin_sent_as_header, null);
    }

    TextView textView = (TextView)convertView
        .findViewById(R.id.sent_as);
    textView.setText((String) getChild(0, selectedIndex));
    // The underline is shown only while the group is expanded.
    convertView.findViewById(R.id.underline).setVisibility(isExpanded ? View.VISIBLE: View.GONE);
    return convertView;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  /**
   * Builds a new list on every call, skipping only the position equal to selectedIndex.
   */
  private List<String> unselectedOptions() {
    List<String> options = new ArrayList<>();
    for (int i = 0; i < sentAsOptions.size(); ++i) {
      if (i != selectedIndex) {
        options.add(sentAsOptions.get(i));
      }
    }

    return options;
  }
}
