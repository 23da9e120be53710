package com.telnerex.mobile.edge.recycler;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Calls onLoadMore when the last visible item comes within visibleThreshold of the end of the
 * loaded items; subclasses fetch the requested page.
 */
public abstract class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

    RecyclerView.LayoutManager layoutManager;

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 10;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;

    public LoadMoreScrollListener(GridLayoutManager gridLayoutManager){
        layoutManager = gridLayoutManager;
        // A grid row holds spanCount items, so the threshold is scaled to rows: 3 spans gives 30
        // items.
        visibleThreshold = visibleThreshold * gridLayoutManager.getSpanCount();
    }
    /**
     * Linear lists keep the default threshold of 10 items.
     */
    public LoadMoreScrollListener(LinearLayoutManager linearLayoutManager){
        layoutManager = linearLayoutManager;
    }
    /**
     * Picks the largest of the per-span last positions a staggered grid reports; an empty array
     * gives 0.
     */
    public int findMax(int[] lastVisibleItemPositions) {
        int max = 0;
        for (int i = 0; i<lastVisibleItemPositions.length; i++) {
            if(i == 0) {
                max = lastVisibleItemPositions[i];
            }
            else if(lastVisibleItemPositions[i] > max) {
                max = lastVisibleItemPositions[i];
            }
        }
        return max;
    }
    // This happens many times a second during a scroll, so be wary of the code you place here.
    // We are given a few useful parameters to help us work out if we need to load some more data,
    // but first we check if we are waiting for the previous load to finish.
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {

        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = 0;

        // GridLayoutManager extends LinearLayoutManager, so the grid check has to come before the
        // linear one.
        if(layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager stagLayMan= (StaggeredGridLayoutManager) layoutManager;
            int[] lastVisibleItemPositions;
            lastVisibleItemPositions = stagLayMan.findLastVisibleItemPositions(null);
            lastVisibleItemPosition = findMax(lastVisibleItemPositions);
        }
        else if(layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayMan= (GridLayoutManager) layoutManager;
            lastVisibleItemPosition = gridLayMan.findLastVisibleItemPosition();
        }
        else if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayMan= (LinearLayoutManager) layoutManager;
            lastVisibleItemPosition = linearLayMan.findLastVisibleItemPosition();
        }

        // If the total item count has dropped, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            // A drop in the count means the data was replaced, so paging restarts from
            // startingPageIndex. An empty list is marked loading so that arriving items clear the
            // flag instead of triggering another load.
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the data set count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            // loading starts true, so no load fires until the first non-empty count is seen and
            // taken as the first page.
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        // threshold should reflect how many total columns there are too
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            // With 50 items, last visible 41 and threshold 10, 41 + 10 = 51 > 50, so page 1 is
            // requested. Setting loading afterwards stops later scroll events from asking again
            // before the count grows.
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

}
