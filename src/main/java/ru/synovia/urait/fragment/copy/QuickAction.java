/*
 * Builds a focusable PopupWindow around a LinearLayout track that holds one plain TextView for
 * each added ActionItem. A tap passes the item's position and action id to the click listener,
 * then closes the popup unless the item is sticky. Closing for any reason, including a touch
 * outside, reaches the dismiss listener. Both listeners are read only when an event fires, so they
 * can be set or replaced after items are added.
 */
package ru.synovia.urait.fragment.copy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A small popup of action items shown next to a view, laid out horizontally (orientation 0) or
 * vertically (1).
 */
public class QuickAction {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final PopupWindow window;
    private final LinearLayout track;
    private final List<ActionItem> items = new ArrayList<>();
    private OnActionItemClickListener itemClickListener;
    private OnDismissListener dismissListener;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        track = new LinearLayout(context);
        // Any orientation other than VERTICAL gives a horizontal row, not only HORIZONTAL.
        track.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        track.setBackgroundColor(Color.parseColor("#424242"));
        // The last argument makes the window focusable, so Back closes it. With the transparent
        // background and outside touch enabled, a tap outside also closes it.
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Null-checked because a dismiss listener is optional and may never be set.
                if (dismissListener != null) dismissListener.onDismiss();
            }
        });
    }

    public void addActionItem(final ActionItem action) {
        // The position is taken before the add, so it equals the item's index in items and in the
        // track: the first item gets 0, the second 1.
        final int pos = items.size();
        items.add(action);
        TextView view = new TextView(context);
        view.setText(action.getTitle());
        view.setTextColor(Color.WHITE);
        view.setPadding(32, 24, 32, 24);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
                // The listener has already run at this point, so a non-sticky item reports its
                // click before the popup closes.
                if (!action.isSticky())
                    dismiss();
            }
        });
        track.addView(view);
    }

    public ActionItem getActionItem(int index) {
        // For an index that was never added, ArrayList.get throws IndexOutOfBoundsException.
        return items.get(index);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    /** 0 shows the popup without animation, any other value with the platform's pop-up one. */
    public void setAnimStyle(int animStyle) {
        window.setAnimationStyle(animStyle == 0 ? 0 : android.R.style.Animation_Dialog);
    }

    /** Shows the popup just below the anchor view. */
    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        window.dismiss();
    }
}
