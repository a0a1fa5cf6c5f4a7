package ru.synovia.urait.fragment.copy;

/**
 * One entry of a QuickAction popup. A sticky item leaves the popup open when chosen.
 */
public class ActionItem {
    private final int actionId;
    private final String title;
    private boolean sticky;

    public ActionItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }
}
