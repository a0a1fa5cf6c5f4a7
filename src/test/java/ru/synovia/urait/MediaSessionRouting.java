/*
 * Both fields are static and shared by every test in the JVM: session must be set before any
 * transport call reaches Controls, and controllers, which this class never clears, must list each
 * controller that should see updates. Controls turns every transport command into a direct call on
 * the callback, so it runs synchronously on the calling thread.
 */
package ru.synovia.urait;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media session service, which Robolectric lacks: it hands every controller's
 * commands to the one session, and the session's state and metadata to the listed controllers.
 */
public final class MediaSessionRouting {
    static MediaSessionCompat.Callback session;
    static final List<MediaController> controllers = new ArrayList<>();

    private MediaSessionRouting() {
    }

    /**
     * Each method calls the callback method of the same name with its arguments unchanged.
     */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @Implementation
        protected void play() {
            session.onPlay();
        }

        @Implementation
        protected void pause() {
            session.onPause();
        }

        @Implementation
        protected void stop() {
            session.onStop();
        }

        @Implementation
        protected void skipToNext() {
            session.onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            session.onSkipToPrevious();
        }

        @Implementation
        protected void seekTo(long pos) {
            session.onSeekTo(pos);
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            session.onCustomAction(action, args);
        }
    }

    /**
     * For each listed controller the value is stored on its shadow before the listener fires, so a
     * listener that reads it back gets the new value.
     */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            for (MediaController c : controllers) {
                shadowOf(c).setPlaybackState(state);
                shadowOf(c).executeOnPlaybackStateChanged(state);
            }
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            for (MediaController c : controllers) {
                shadowOf(c).setMetadata(metadata);
                shadowOf(c).executeOnMetadataChanged(metadata);
            }
        }
    }
}
