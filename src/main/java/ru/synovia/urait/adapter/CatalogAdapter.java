/*
 * Lists catalog folders, showing each folder's title and item count. A single click listener is
 * shared by all rows. Every row's view carries keyed tags for whether the folder has a deeper
 * level, its id and its title, so the listener can decide where to go from the tapped view alone.
 */
package ru.synovia.urait.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.synovia.urait.R;
import ru.synovia.urait.model.FoldersModel;

public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<FoldersModel.FolderModel> dataList;
    private final View.OnClickListener clickListener;

    public CatalogAdapter(List<FoldersModel.FolderModel> dataList, View.OnClickListener clickListener) {
        this.dataList = dataList;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FoldersModel.FolderModel item = dataList.get(position);
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.title.setText(item.folder_title);
        // Concatenating with an empty string makes a String, so the CharSequence overload of
        // setText is used rather than the int one that expects a resource id.
        itemHolder.count.setText(item.folder_quantity + "");
        // The three tags use string resource ids as keys, and the click listener must read them
        // back with the same keys.
        itemHolder.rootView.setTag(R.string.has_next_level, item.hasNextLevel);
        itemHolder.rootView.setTag(R.string.folder_id, item.folder_id);
        itemHolder.rootView.setTag(R.string.title, item.folder_title);
        itemHolder.rootView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView count;
        private final View rootView;

        ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.folder_title);
            count = itemView.findViewById(R.id.folder_quantity);
            rootView = itemView;
        }
    }
}
