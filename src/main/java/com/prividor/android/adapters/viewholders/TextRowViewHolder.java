/*
 * Row holder for a simple list. On each bind it fills one or two text views, looked up by id, and
 * it forwards row clicks to a listener. The holder registers itself once as the root's click
 * listener. bindTexts replaces the stored listener, so a click reaches the listener from the
 * latest bind.
 */
package com.prividor.android.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prividor.android.adapters.SimpleRecyclerAdapter;

import app.util.DisplayUtils;

public class TextRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  private SimpleRecyclerAdapter.Listener clickListener;
  private TextView primaryText;
  private final View rootView;

  public TextRowViewHolder(final View rootView) {
    super(rootView);

    rootView.setOnClickListener(this);
    this.rootView = rootView;

  }

  /**
   * A view id that is not found leaves that text unset, and a font of -1 keeps the current font. A
   * null secondary text hides the secondary view, while an empty string keeps it visible.
   */
  public void bindTexts(final int primaryId, final int secondaryId, final CharSequence primary, final CharSequence secondary, final int font, final SimpleRecyclerAdapter.Listener listener) {

    clickListener = listener;
    primaryText = rootView.findViewById(primaryId);
    final TextView secondaryText = rootView.findViewById(secondaryId);
    if (primaryText != null) {
      primaryText.setText(primary);
      if (font != -1) {
        DisplayUtils.setFontFromResource(primaryText, font);
      }
    }
    if (secondaryText != null) {
      secondaryText.setText(secondary);
      secondaryText.setVisibility(secondary == null ? View.GONE : View.VISIBLE);
    }
  }

  @Override
  public void onClick(View view) {

    // Clicks before any bind, or after a bind with a null listener, do nothing.
    if(clickListener != null) {
      clickListener.onClick();
    }
  }
}
