/*
 * Paging scroll listener: each scroll compares the last visible position and item count with its
 * saved count, fires onLoadMore near the end, then waits for the count to grow before firing
 * again.
 */
package jp.co.evrerio.irodori.helper;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * 末尾に近づいたらonLoadMoreを呼ぶスクロールリスナー。件数が増えるまで次は呼ばない
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // 末尾から何件手前で次を読み込むか
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private int startingPageIndex = 0;

    private LinearLayoutManager mLayoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        if (layoutManager instanceof GridLayoutManager) {
            // For a grid the threshold counts items, so it is scaled by spans: 5 with 3 spans
            // becomes 15, about five rows.
            visibleThreshold = visibleThreshold * ((GridLayoutManager) layoutManager).getSpanCount();
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
        int totalItemCount = mLayoutManager.getItemCount();

        // リストが空になった（リセットされた）
        if (totalItemCount < previousTotalItemCount) {
            // Any drop in count resets the page and saved count; only a drop to zero also sets
            // loading, so the next growth counts as a finished load.
            currentPage = startingPageIndex;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }
        // 件数が増えたら読み込み完了
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // Example: once loading is false, threshold 5, last visible 96 and 100 items give 101 >
        // 100, so page 1 loads and loading stays true until the count passes 100; a load that adds
        // nothing keeps it blocked until resetState.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    public void resetState() {
        currentPage = startingPageIndex;
        previousTotalItemCount = 0;
        loading = true;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
