/*
 * Lists search results in a RecyclerView. Each result is a trimmed text snippet with the query
 * shown in bold. When there is at least one result, one extra summary row follows the last one.
 * The owner supplies the result list, query text, Config and a shared click listener through
 * setters before rows are bound. Each result row holds its ResultSearchModel as its view tag. The
 * text colour is reset from the Config's day mode on every bind.
 */
package com.gallelio.ui.folio.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gallelio.Config;
import com.gallelio.ui.folio.model.ResultSearchModel;

import java.util.ArrayList;

import ru.calsazo.reader.R;

import trikita.log.Log;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * setDataList replaces this list by reference and does not notify the RecyclerView. The caller
     * has to trigger a refresh after changing it.
     */
    private ArrayList<ResultSearchModel> dataList = new ArrayList<>();
    private View.OnClickListener clickListener;
    private String searchText;
    private Config mConfig;

    public void setDataList(ArrayList<ResultSearchModel> dataList) {
        this.dataList = dataList;
    }

    public void setOnItemClick(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Must be set before any row is bound, because createSpanText calls toLowerCase and length on
     * it. The same holds for setConfig, since onBindViewHolder reads mConfig.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setConfig(Config mConfig) {
        this.mConfig = mConfig;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        Log.d("getDaytMode", mConfig.getDaytMode());

        // The colour is set on every bind because holders are recycled between rows.
        if (mConfig.isSunriseMode()) {
            itemHolder.title.setTextColor(Color.BLACK);
        }

        if (mConfig.isNightMode()) {
            itemHolder.title.setTextColor(Color.WHITE);
        }

        if (mConfig.isDayMode()) {
            itemHolder.title.setTextColor(Color.BLACK);
        }

        // Positions 0 to size-1 are results, and position equals size only on the summary row, so
        // position is the result count there. For example, 3 results give rows 0, 1 and 2 and a
        // summary reading 3.
        if (position < dataList.size()) {
            ResultSearchModel item = dataList.get(position);
            itemHolder.title.setText(createSpanText(item.text));
            itemHolder.rootView.setTag(item);
            itemHolder.rootView.setOnClickListener(clickListener);
            itemHolder.title.setGravity(Gravity.LEFT);
        } else {
            // trailing summary row after the last result
            itemHolder.title.setText("Поиск завершен\n" + "Найдено результатов: " + position);
            itemHolder.title.setGravity(Gravity.CENTER);
            // A recycled holder may still carry the listener from a result row, so the listener is
            // cleared for the summary row.
            itemHolder.rootView.setOnClickListener(null);
        }
    }

    private Spannable createSpanText(String text) {
        // For more than one word, the first word and the last two words are dropped. For example,
        // "a b c d e f" becomes "...b c d...". A single word "cat" becomes "cat...", and two or
        // three words leave only "......".
        String[] texts = text.split(" ");

        if (texts.length > 1) {
            text = "...";

            for (int i = 1; i < texts.length - 2; i++) {
                String word = texts[i] + " ";
                text = text + word;
            }
        }

        text = text.trim() + "...";

        String clearText = text.toLowerCase();

        Spannable spanText = new SpannableString(text);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        // The search runs on a lowercased copy, so matching ignores case. For example, "Cat" in
        // "...the cat..." starts at 7, so characters 7 to 10 are bolded.
        int indexStart = clearText.indexOf(searchText.toLowerCase());
        int indexEnd = indexStart + searchText.length();

        // If there is no match, indexEnd falls below searchText.length() and is raised to it. The
        // first searchText.length() characters, at most the whole text, are then bolded.
        if (indexStart < 0) {
            indexStart = 0;
        }

        if (searchText.length() > indexEnd) {
            indexEnd = Math.min(searchText.length(), text.length());
        }
        spanText.setSpan(boldSpan, indexStart, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanText;
    }

    @Override
    public int getItemCount() {
        // An empty list gives no rows at all, so no summary row appears either.
        if (dataList.size() > 0) {
            return dataList.size() + 1;
        } else {
            return 0;
        }
    }

    /**
     * Holds the snippet TextView and the row's root view, which receives the tag and the click
     * listener.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final View rootView;

        ItemViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.result_text);
            rootView = v;
        }
    }
}
