/*
 * Shows search results as a page-extended list of books with title, authors and a cover fetched by
 * content id. Paging, the result list, the activity and footer rows come from
 * InfinityRecycleAdapter, which calls getViewHolderItem for result rows. Taps go to one listener
 * set through setClickListener. That listener reads the book's id and title from keyed view tags.
 */
package ru.synovia.urait.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ru.synovia.urait.R;
import ru.synovia.urait.core.InfinityRecycleAdapter;
import ru.synovia.urait.model.SearchModel;

public class SearchAdapter extends InfinityRecycleAdapter<SearchModel.BooksModels> {

    private View.OnClickListener clickListener;

    public SearchAdapter(Activity activity, Reload reload) {
        super(activity, reload);
    }

    /**
     * Only rows bound after this call get the new listener.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder getViewHolderItem(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_books, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are footer rows and are bound by the base class.
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            SearchModel.BooksModels item = dataList.get(position);
            viewHolder.title.setText(item.title);
            viewHolder.authot.setText(item.authors);
            Glide.with(mActivity).load("https://publisher.example/book/cover/" + item.content_id).into(viewHolder.img);
            // The content id is stored under the folder_id key, the same key BooksAdapter uses, so
            // one click listener can read either adapter's rows.
            viewHolder.rootView.setTag(R.string.folder_id, item.content_id);
            viewHolder.rootView.setTag(R.string.title, item.title);
            viewHolder.rootView.setOnClickListener(clickListener);
        } else {
            onBindFooterViewHolder(holder, position);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView authot;
        private final ImageView img;
        private final View rootView;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            authot = v.findViewById(R.id.authot);
            img = v.findViewById(R.id.img);
            rootView = v;
        }
    }
}
