package com.gallelio.model.event;

/**
 * Posted on EventBus when the reader's settings changed, so the open page is shown again.
 */
public class ReloadDataEvent {
    private final boolean reload;

    public ReloadDataEvent(boolean reload) {
        this.reload = reload;
    }

    public boolean isReload() {
        return reload;
    }
}
