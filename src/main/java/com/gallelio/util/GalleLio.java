package com.gallelio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gallelio.ui.folio.activity.FolioActivity;

import java.io.File;

/**
 * Opens an EPUB file in the reader, from an activity or from any other context.
 */
public class GalleLio {
    private final Context context;

    public GalleLio(Context context) {
        this.context = context;
    }

    public void openBook(String path, String contentId, String link, String authorString) {
        start(intent(path, contentId).putExtra(FolioActivity.EXTRA_LINK, link).putExtra(FolioActivity.EXTRA_AUTHOR, authorString));
    }

    /**
     * updated: the file was just downloaded anew, so the reader starts at its first chapter
     * instead of the place saved for the old file.
     */
    public void openBook(String path, boolean updated) {
        start(intent(path, new File(path).getName().split("\\.")[0]).putExtra(FolioActivity.EXTRA_UPDATED, updated));
    }

    private Intent intent(String path, String contentId) {
        return new Intent(context, FolioActivity.class)
                .putExtra(FolioActivity.EXTRA_BOOK_PATH, path)
                .putExtra(FolioActivity.EXTRA_CONTENT_ID, contentId);
    }

    private void start(Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
