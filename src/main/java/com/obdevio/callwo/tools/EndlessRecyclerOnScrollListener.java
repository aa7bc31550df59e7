package com.obdevio.callwo.tools;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled near its end. After a call it waits until the list
 * has grown past its size at that moment (the loading row the caller adds included) before it
 * asks again, so one page is asked for once.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Rows left below the last visible one when the next page is asked for.
     */
    private static final int VISIBLE_THRESHOLD = 2;

    private LinearLayoutManager mLinearLayoutManager;
    private int previousTotal = 0;
    private boolean loading = true;
    private int currentPage = 1;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = mLinearLayoutManager.getItemCount();
        int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            } else if (totalItemCount < previousTotal - 1) {
                // The list was replaced by a shorter one: start counting from it.
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        if (!loading && totalItemCount > 0
                && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
            final int page = ++currentPage;
            loading = true;
            // RecyclerView also reports scrolls from inside its layout pass, where the caller's
            // inserted loading row would not be laid out: the call waits until after the pass.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    onLoadMore(page);
                    previousTotal = mLinearLayoutManager.getItemCount();
                }
            });
        }
    }

    public abstract void onLoadMore(int currentPage);
}
