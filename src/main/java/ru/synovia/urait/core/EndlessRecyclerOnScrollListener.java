package ru.synovia.urait.core;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once per page when the last rows come into view, the first time right after
 * the first layout. It asks the list's InfinityRecycleAdapter whether the server has more and
 * whether a page for the present count is already asked for.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    /** How many rows before the end the next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 2;

    private final RecyclerView.LayoutManager layoutManager;
    private int currentPage = 0;

    public EndlessRecyclerOnScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int currentPage);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (!(recyclerView.getAdapter() instanceof InfinityRecycleAdapter)) return;
        InfinityRecycleAdapter<?> adapter = (InfinityRecycleAdapter<?>) recyclerView.getAdapter();
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        if (lastVisible >= adapter.getItemCount() - 1 - VISIBLE_THRESHOLD && adapter.needsNextPage()) {
            adapter.markNextPageRequested();
            onLoadMore(++currentPage);
        }
    }
}
