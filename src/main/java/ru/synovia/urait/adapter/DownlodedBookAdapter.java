/*
 * Shows books saved on the device, using the same row layout as the online book lists: title,
 * author text built by the model, and a cover fetched by content id. The host supplies the list, a
 * Glide RequestManager and separate click and long-click listeners. Every row gets both listeners.
 * Its view carries the content id and the whole model object as keyed tags, which is how the
 * listeners find the book that was acted on.
 */
package ru.synovia.urait.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import java.util.List;

import ru.synovia.urait.R;
import ru.synovia.urait.model.DownloadedBookModel;

public class DownlodedBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<DownloadedBookModel> dataList;
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;
    /**
     * Supplied by the host, so image loads follow whatever lifecycle that RequestManager was
     * created for rather than one chosen here.
     */
    private RequestManager glide;

    public DownlodedBookAdapter(List<DownloadedBookModel> dataList, RequestManager glide, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.glide = glide;
        this.dataList = dataList;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_books, parent, false);
        return new DownlodedBookAdapter.ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DownlodedBookAdapter.ItemViewHolder listItemHolder = (DownlodedBookAdapter.ItemViewHolder) holder;
        DownloadedBookModel item = dataList.get(position);
        listItemHolder.title.setText(item.title);
        listItemHolder.authot.setText(item.getAuthorString());
        glide.load("https://publisher.example/book/cover/" + item.contentId).into(listItemHolder.img);
        listItemHolder.rootView.setTag(R.string.content_id, item.contentId);
        // Unlike the online book adapters, the title key holds the whole DownloadedBookModel, not
        // a string, so listeners reading this tag must cast to the model type.
        listItemHolder.rootView.setTag(R.string.title, item);
        listItemHolder.rootView.setOnClickListener(clickListener);
        // Both listeners are reassigned on every bind, so a recycled row always points at its
        // current book.
        listItemHolder.rootView.setOnLongClickListener(longClickListener);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView authot;
        private final ImageView img;
        public View rootView;

        public ItemViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            authot = v.findViewById(R.id.authot);
            img = v.findViewById(R.id.img);
            rootView = v;
        }
    }
}
