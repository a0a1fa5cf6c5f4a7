/*
 * Supplies the font-name rows for the settings spinner. It inflates item_font for each name and
 * draws the entry at the selected index in bold.
 */
package com.gallelio.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.calsazo.reader.R;

public class FontAdapter extends BaseAdapter {
    Context context;
    String[] fonts;
    LayoutInflater inflter;
    /**
     * Index of the row to draw in bold. It is 0 until setSelected is called.
     */
    private int selected;

    public FontAdapter(Context applicationContext, String[] fonts) {
        this.context = applicationContext;
        this.fonts = fonts;
        inflter = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        return fonts.length;
    }

    @Override
    public Object getItem(int i) {
        // Items and ids carry no data. Callers work from the position alone and look up the name
        // in their own array.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call, so the bold style is always rebuilt from the
        // current selection.
        view = inflter.inflate(R.layout.item_font, null);
        TextView textView = view.findViewById(R.id.text1);
        Spannable spanText = new SpannableString(fonts[i]);
        // the selected font is shown in bold
        if (selected == i) {
            spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, spanText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        textView.setText(spanText);

        return view;
    }

    public void setSelected(int selected) {
        this.selected = selected;
        // Notifying the spinner makes it redraw the rows, so the bold style moves to the new
        // selection.
        notifyDataSetChanged();
    }
}
