package ru.synovia.urait.core;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list loaded page by page. While the server has more than the items held, a footer row follows
 * them; tapping it asks for the next page (Reload), e.g. again after an error, unless that page is
 * already on its way.
 */
public abstract class InfinityRecycleAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_ITEM = 0;
    private static final int VIEW_FOOTER = 1;

    protected List<T> dataList = new ArrayList<>();
    protected Activity mActivity;
    private final Reload reload;
    /** The server's total, or -1 before the first page. */
    private int serverListSize = -1;
    /** The item count at which the last page was asked for, or -1 if none is pending. */
    private int requestedAt = -1;

    public interface Reload {
        void onReload();
    }

    public InfinityRecycleAdapter(Activity activity, Reload reload) {
        this.mActivity = activity;
        this.reload = reload;
    }

    public abstract RecyclerView.ViewHolder getViewHolderItem(ViewGroup parent);

    public void addItems(List<T> items) {
        if (items != null)
            dataList.addAll(items);
    }

    public void setServerListSize(int serverListSize) {
        this.serverListSize = serverListSize;
    }

    /**
     * Empties the list. Its callers ask for the first page themselves, so that page counts as
     * asked for.
     */
    public void clear() {
        dataList.clear();
        serverListSize = -1;
        requestedAt = 0;
    }

    /** True while the server holds more than the items here. */
    public boolean hasMore() {
        return serverListSize < 0 || dataList.size() < serverListSize;
    }

    /** True when more can be had and no page is asked for at the present count. */
    public boolean needsNextPage() {
        return hasMore() && requestedAt != dataList.size();
    }

    public void markNextPageRequested() {
        requestedAt = dataList.size();
    }

    /** The page asked for failed: it is no longer on its way, so it can be asked for again. */
    public void pageFailed() {
        requestedAt = -1;
    }

    @Override
    public int getItemCount() {
        return dataList.size() + (hasMore() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < dataList.size() ? VIEW_ITEM : VIEW_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_ITEM)
            return getViewHolderItem(parent);
        TextView footer = new TextView(parent.getContext());
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, 32, 0, 32);
        footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(footer) {
        };
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText("Загрузка…");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!needsNextPage()) return;
                markNextPageRequested();
                reload.onReload();
            }
        });
    }
}
