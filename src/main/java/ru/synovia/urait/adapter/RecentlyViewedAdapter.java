/*
 * Feeds the carousel of recently opened books. Each row shows the title and a cover that Glide
 * loads from an address built from the contentId. The one click listener given to the constructor
 * serves every row and finds the book from the row's tag.
 */
package ru.synovia.urait.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.urait.R;
import ru.synovia.urait.model.DownloadedBookModel;

/**
 * The carousel of recently opened books. Each row carries its contentId under R.string.content_id.
 */
public class RecentlyViewedAdapter extends RecyclerView.Adapter<RecentlyViewedAdapter.ViewHolder> {
    /**
     * Starts empty, so the list shows no rows before setDataList.
     */
    private List<DownloadedBookModel> dataList = new ArrayList<>();
    private final View.OnClickListener clickListener;

    public RecentlyViewedAdapter(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Keeps the given list reference. The view is not redrawn until the caller notifies the
     * adapter.
     */
    public void setDataList(List<DownloadedBookModel> dataList) {
        this.dataList = dataList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recently_viewed, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DownloadedBookModel item = dataList.get(position);
        holder.title.setText(item.title);
        // The cover address is a fixed prefix followed by the contentId.
        Glide.with(holder.img.getContext()).load("https://publisher.example/book/cover/" + item.contentId).into(holder.img);
        // The tag key is a resource id, as View.setTag(int, Object) requires. The shared listener
        // reads the book's contentId back under the same key.
        holder.itemView.setTag(R.string.content_id, item.contentId);
        holder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Looks up the title and cover views once per row instead of on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView img;

        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            img = v.findViewById(R.id.img);
        }
    }
}
