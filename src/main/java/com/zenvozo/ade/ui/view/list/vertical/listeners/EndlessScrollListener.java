package com.zenvozo.ade.ui.view.list.vertical.listeners;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end, once per page: the next request
 * waits until the list has grown.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    // rows left below the visible ones when the next page is asked for
    private static final int THRESHOLD = 5;

    private int page;
    private int previousTotal;
    private boolean isLoading;

    public abstract void onLoad(int page);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (isLoading && totalItemCount > previousTotal) {
            isLoading = false;
            previousTotal = totalItemCount;
        }
        if (!isLoading && totalItemCount > 0 && firstVisibleItem + visibleItemCount + THRESHOLD >= totalItemCount) {
            isLoading = true;
            previousTotal = totalItemCount;
            onLoad(++page);
        }
    }

    /**
     * Starts over for new content.
     */
    public void reset() {
        page = 0;
        previousTotal = 0;
        isLoading = false;
    }

    /**
     * Takes rows removed from the list into account.
     */
    public void removed(int count) {
        previousTotal = Math.max(0, previousTotal - count);
    }
}
