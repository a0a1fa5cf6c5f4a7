/*
 * Shows one page-extended list of books, each row holding a title, an author and a cover image
 * fetched by content id. Paging, the backing list, the activity and footer rows come from
 * InfinityRecycleAdapter, which calls getViewHolderItem for book rows. Tapping a row goes to one
 * listener supplied through setClickListener. That listener reads the book's id and name from
 * keyed view tags.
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
import ru.synovia.urait.model.FolderContentsModel;

public class BooksAdapter extends InfinityRecycleAdapter<FolderContentsModel.BooksModel> {

    private View.OnClickListener clickListener;

    public BooksAdapter(Activity activity, Reload reload) {
        super(activity, reload);
    }

    /**
     * Rows bound before this call keep the listener they were bound with, so it should be set
     * before the list is shown.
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
        // Any holder not created by getViewHolderItem is a footer row and is left to the base
        // class to bind.
        if (holder instanceof ViewHolder) {
            ViewHolder listItemHolder = (ViewHolder) holder;
            FolderContentsModel.BooksModel item = dataList.get(position);
            listItemHolder.title.setText(item.bname);
            listItemHolder.authot.setText(item.Bautor);
            // The cover URL is the fixed prefix followed by the book's content_id, loaded with
            // Glide tied to the activity's lifecycle.
            Glide.with(mActivity).load("https://publisher.example/book/cover/" + item.content_id).into(listItemHolder.img);
            // The tags are keyed by string resource ids, so the click listener reads the content
            // id and name back with getTag using the same keys.
            listItemHolder.rootView.setTag(R.string.folder_id, item.content_id);
            listItemHolder.rootView.setTag(R.string.title, item.bname);
            listItemHolder.rootView.setOnClickListener(clickListener);
        } else {
            onBindFooterViewHolder(holder, position);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView authot;
        private final ImageView img;
        public View rootView;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            authot = v.findViewById(R.id.authot);
            img = v.findViewById(R.id.img);
            rootView = v;
        }
    }

}
