/*
 * Hosts the bottom navigation, which swaps the root fragment of R.id.fragment_container, and
 * forwards the audiobook player's commands to BackgroundAudioService through a MediaBrowserCompat
 * link. The link is opened only after the player first calls requestDataInPlayer. From then on it
 * follows onStart and onStop. While it is connected, playback state and metadata go only to an
 * AudiobookFragment that is resumed in the container. Every transport method goes through
 * controls() and does nothing while no controller exists.
 */
package ru.synovia.urait;

import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.synovia.urait.core.BaseActivity;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.fragment.AudiobookFragment;
import ru.synovia.urait.fragment.CatalogFragment;
import ru.synovia.urait.fragment.MyBookFragment;
import ru.synovia.urait.fragment.ProfileFragment;
import ru.synovia.urait.model.AudiobookModel;

/**
 * The main screen: the bottom navigation (My books, Catalogue, Profile) over the fragment
 * container, and the audiobook player's link to BackgroundAudioService.
 */
public class MainActivity extends BaseActivity {

    private BottomNavigationView bottomNavigationView;
    private MediaBrowserCompat mediaBrowser;
    /**
     * Non-null only from onConnected until onStop or onConnectionSuspended.
     */
    private MediaControllerCompat mediaController;
    /** The service is connected only once the player has been opened. */
    private boolean playerUsed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showTab(item.getItemId());
                return true;
            }
        });
        // Choosing the shown tab again reloads its screen.
        bottomNavigationView.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
                Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // With a BaseFragment at the root and no back stack, the screen only reloads
                // itself. If a pushed screen is showing, the tab is rebuilt from its root instead.
                if (current instanceof BaseFragment && getSupportFragmentManager().getBackStackEntryCount() == 0)
                    ((BaseFragment) current).update();
                else
                    showTab(item.getItemId());
            }
        });
        // After recreation the fragment manager restores the shown fragment, so a new one is only
        // added on a fresh start.
        if (savedInstanceState == null)
            showTab(R.id.action_my_book);
        // Built here but not connected; connect waits until playerUsed is true.
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, BackgroundAudioService.class), connectionCallback, null);
    }

    private void showTab(int itemId) {
        FragmentManager fm = getSupportFragmentManager();
        // Once state is saved, popping or committing would throw IllegalStateException, so the tap
        // is ignored.
        if (fm.isStateSaved()) return;
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so the new tab starts from
        // its root. Any id other than catalog or profile gives MyBookFragment.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        BaseFragment fragment;
        if (itemId == R.id.action_catalog)
            fragment = CatalogFragment.newInstance(ru.synovia.urait.model.FoldersModel.CATALOG);
        else if (itemId == R.id.action_profile)
            fragment = new ProfileFragment();
        else
            fragment = new MyBookFragment();
        newFragment(fragment, itemId, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reconnects only a link the player has already opened; it pairs with the disconnect in
        // onStop.
        if (playerUsed)
            mediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The callback is unregistered before the controller is dropped, so a stopped activity
        // gets no more playback updates.
        if (mediaController != null)
            mediaController.unregisterCallback(controllerCallback);
        mediaController = null;
        if (playerUsed)
            mediaBrowser.disconnect();
    }

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            mediaController = new MediaControllerCompat(MainActivity.this, mediaBrowser.getSessionToken());
            mediaController.registerCallback(controllerCallback);
            // mediaController was just set, so controls() is non-null here; this asks the service
            // to send its current data again.
            controls().sendCustomAction("requestDataInPlayer", new Bundle());
        }

        @Override
        public void onConnectionSuspended() {
            // From here every transport call is a no-op until onConnected runs again.
            mediaController = null;
        }
    };

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Updates are dropped when the player is not the resumed fragment in the container.
            AudiobookFragment player = currentPlayer();
            if (player != null && state != null)
                player.setState(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            AudiobookFragment player = currentPlayer();
            if (player != null && metadata != null)
                player.setMetaDate(metadata);
        }
    };

    private AudiobookFragment currentPlayer() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return current instanceof AudiobookFragment && current.isResumed() ? (AudiobookFragment) current : null;
    }

    private MediaControllerCompat.TransportControls controls() {
        return mediaController == null ? null : mediaController.getTransportControls();
    }

    /**
     * Plays the given chapter of the list; type is the service's custom action (play DEMO or play
     * audiolist).
     */
    public void setFilePlay(AudiobookModel audiobookModel, int part, String type) {
        // Before the connection completes, the chapter request is dropped.
        if (controls() == null) return;
        Bundle extras = new Bundle();
        // putSerializable means AudiobookModel must be Serializable; the list and the chapter
        // index travel in the custom action's extras.
        extras.putSerializable("audioList", audiobookModel);
        extras.putInt("part", part);
        controls().sendCustomAction(type, extras);
    }

    public void tooglePlayPause() {
        if (controls() == null) return;
        PlaybackStateCompat state = mediaController.getPlaybackState();
        // Any state other than STATE_PLAYING, including no state at all, leads to play.
        if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING)
            controls().pause();
        else
            controls().play();
    }

    public void skipToPrev() {
        if (controls() != null) controls().skipToPrevious();
    }

    public void skipToNext() {
        if (controls() != null) controls().skipToNext();
    }

    /**
     * seconds as the player's seek bar counts them; the service seeks in milliseconds.
     */
    public void seekTo(int seconds) {
        // The 1000L makes the product a long: 90 s gives 90000 ms. An int product would overflow
        // above 2147483 s.
        if (controls() != null) controls().seekTo(seconds * 1000L);
    }

    /** Called when the player is shown: connects to the service on the first call. */
    public void requestDataInPlayer() {
        // On the first call mediaController is still null, because connecting is asynchronous.
        // onConnected then sends the same request, so the call below does nothing this time.
        if (!playerUsed) {
            playerUsed = true;
            mediaBrowser.connect();
        }
        if (controls() != null) controls().sendCustomAction("requestDataInPlayer", new Bundle());
    }

    public void stop() {
        if (controls() != null) controls().stop();
    }
}
