package com.prividor.android.conversation.audio;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One queued change of an item: the holder leaving, the holder taking its place, and where each
 * was laid out.
 */
public class ChangeInfo {
  public RecyclerView.ViewHolder oldHolder;
  public RecyclerView.ViewHolder newHolder;
  public int fromX;
  public int fromY;
  public int toX;
  public int toY;

  public ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY,
      int toX, int toY) {
    this.oldHolder = oldHolder;
    this.newHolder = newHolder;
    this.fromX = fromX;
    this.fromY = fromY;
    this.toX = toX;
    this.toY = toY;
  }
}
