/*
 * Shows an audiobook as a list whose first row is a header with the book name, followed by one row
 * per chapter, and colours the chapter that the current playback state points at. The host passes
 * in the model and a shared click listener, then feeds playback updates through setState. Each
 * update decides whether every row should be redrawn. Row binding then reads the stored state's
 * "part" extra to pick the highlighted chapter. Chapter rows carry their chapter index as the view
 * tag, so the single listener can tell which chapter was tapped.
 */
package ru.synovia.urait.adapter;

import android.graphics.Color;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.synovia.urait.R;
import ru.synovia.urait.model.AudiobookModel;

public class AudiobookAdapter extends RecyclerView.Adapter {

    private final AudiobookModel dataList;
    private final View.OnClickListener clickListener;
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder only checks for VIEW_HEADER
     * and treats any other code as a chapter row.
     */
    protected final int VIEW_ITEM = 0, VIEW_HEADER = 2;
    private PlaybackStateCompat state;

    public AudiobookAdapter(AudiobookModel dataList, View.OnClickListener clickListener) {
        this.dataList = dataList;
        this.clickListener = clickListener;
    }

    /**
     * A refresh is requested when no state is stored yet, or when the new state code is neither
     * error nor buffering and differs from the stored code. For example, stored PLAYING and new
     * PAUSED gives a refresh, while new BUFFERING gives none but is still stored. A change of the
     * "part" extra alone, with the same code, requests no refresh. The rebind runs on a later
     * layout pass, by which time the field below already holds the new state.
     */
    public void setState(PlaybackStateCompat state) {
        if (this.state == null || ((state.getState() != PlaybackStateCompat.STATE_ERROR) && (state.getState() != PlaybackStateCompat.STATE_BUFFERING) && (state.getState() != getState().getState()))) {
            notifyDataSetChanged();
        }
        this.state = state;
    }

    public PlaybackStateCompat getState() {
        return state;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == VIEW_HEADER ?
                new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audiobook_header, parent, false)) :
                new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audiobook, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            // Position 0 is the header, so chapters are shifted by one
            AudiobookModel.ChapterModel item = dataList.Chapters.get(position - 1);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.title.setText(item.Title);
            itemHolder.duration.setText(item.Duration);
            itemHolder.rootView.setTag(position - 1);
            itemHolder.rootView.setOnClickListener(clickListener);
            // Every branch sets both colours, because recycled holders would otherwise keep the
            // highlight from a previously bound chapter.
            if (state != null) {
                if (state.getExtras().getInt("part") == position - 1) {
                    itemHolder.title.setTextColor(Color.parseColor("#448AFF"));
                    itemHolder.duration.setTextColor(Color.parseColor("#448AFF"));
                } else {
                    itemHolder.title.setTextColor(Color.parseColor("#DE000000"));
                    itemHolder.duration.setTextColor(Color.parseColor("#DE000000"));
                }
            } else {
                itemHolder.title.setTextColor(Color.parseColor("#DE000000"));
                itemHolder.duration.setTextColor(Color.parseColor("#DE000000"));
            }
        } else {
            HeaderViewHolder holder1 = (HeaderViewHolder) holder;
            holder1.title.setText(dataList.Name);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header at position 0.
        return dataList.Chapters.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_HEADER;
        } else {
            return VIEW_ITEM;
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView duration;
        private final View rootView;

        ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            duration = itemView.findViewById(R.id.duration);
            rootView = itemView;
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }
}
