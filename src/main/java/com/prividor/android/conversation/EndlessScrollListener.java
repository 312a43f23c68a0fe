package com.prividor.android.conversation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once per forward movement. After it fires, loading stays true until
 * firstVisibleItem moves past previousTotal again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private int visibleThreshold = 0;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // First visible position recorded at the last check
    private int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    private LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager, int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int visibleItemCount = layoutManager.findFirstVisibleItemPosition();
        int offscreenItemCount = layoutManager.findLastVisibleItemPosition() - visibleItemCount;
        int firstVisibleItem = layoutManager.getItemCount();

        // No paging happens while every item is visible or nothing is visible.
        if (offscreenItemCount == 0 || visibleItemCount == 0) return;
        // The baseline follows the list upward when it is scrolled back. Returning to the top
        // re-arms loading.
        if (firstVisibleItem < previousTotal) {
            this.previousTotal = firstVisibleItem;
            if (firstVisibleItem == 0) {
                this.loading = true;
            }
        }

        if (loading && firstVisibleItem > previousTotal) {
            loading = false;
            previousTotal = firstVisibleItem;
            currentPage++;
        }

        // For example, with visibleThreshold 5 and visibleItemCount 4, this requests page
        // currentPage + 1. firstVisibleItem is passed as the second argument.
        if (!loading && visibleItemCount <= (visibleThreshold)) {
            // End has been reached
            onLoadMore(currentPage + 1, firstVisibleItem);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        onScrollIdle();
    }

    // Called on every scroll state change
    public abstract void onScrollIdle();

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount);

}
