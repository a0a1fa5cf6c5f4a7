/*
 * Exercises the audiobook player screen end to end under Robolectric, with the shadows from
 * MediaSessionRouting standing in for the system media session. openPlayer creates
 * BackgroundAudioService first and reads its session callback and session by reflection. It
 * registers the service so MainActivity binds to that same instance, then opens the fragment; once
 * the demo subtitle and the activity's controller both appear, it adds that controller to the
 * routing list. Tests drive the player through the fragment's views and check the service's
 * MediaPlayer, the subtitle, the dialogs and the service's queued tick messages. The media info
 * provider gives every source a length of 2000 ms, so listenToTheEnd, which advances the main
 * looper 2.1 s, finishes one chapter.
 */
package ru.synovia.urait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media.MediaBrowserServiceCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import ru.synovia.urait.fragment.AudiobookFragment;
import ru.synovia.urait.model.DownloadedBookModel;

/**
 * Both routing shadows are installed, so transport commands from any controller reach the
 * service's callback and the session's state flows back to the listed controllers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouting.Controls.class, MediaSessionRouting.Session.class})
public class AudiobookTest {
    // Set afresh by openPlayer before each test; player is the resumed AudiobookFragment hosted by
    // main.
    private MainActivity main;
    private BackgroundAudioService service;
    private AudiobookFragment player;

    @Before
    public void openPlayer() throws Exception {
        // the device plays every chapter for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The service is built before MainActivity, so the bind registered below can hand back
        // this instance's binder.
        service = Robolectric.buildService(BackgroundAudioService.class).create().get();
        // The static session must be this service's own callback, because Controls forwards every
        // transport command to it.
        Field callback = BackgroundAudioService.class.getDeclaredField("mMediaSessionCallback");
        callback.setAccessible(true);
        MediaSessionRouting.session = (android.support.v4.media.session.MediaSessionCompat.Callback) callback.get(service);
        // controllers is static and outlives a test, so it is emptied before this run's
        // controllers are added.
        MediaSessionRouting.controllers.clear();
        Field session = BackgroundAudioService.class.getDeclaredField("mMediaSessionCompat");
        session.setAccessible(true);
        // The service's own controller is listed so that state the session publishes reaches it
        // too.
        MediaSessionRouting.controllers.add((android.media.session.MediaController)
                ((android.support.v4.media.session.MediaSessionCompat) session.get(service)).getController().getMediaController());
        // Without this mapping the activity's bindService would not reach the service; the binder
        // is the one onBind returns for the media browser service action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundAudioService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        main = Screens.main();
        DownloadedBookModel book = new DownloadedBookModel();
        book.title = "Линейная алгебра";
        book.contentId = "b101";
        main.newFragment(AudiobookFragment.newInstance(book), R.layout.fragment_audiobook, true);
        player = Screens.waitFor(main, AudiobookFragment.class);
        Field controller = MainActivity.class.getDeclaredField("mediaController");
        controller.setAccessible(true);
        // Both must hold before the controller is read: the subtitle ending in (демо) shows the
        // demo listing loaded, and the activity's mediaController field must be non-null, or null
        // would be cast and added below.
        Waits.until("the demo and the player service", () -> Screens.text(player.getView(), R.id.subtitle).endsWith("(демо)") && get(controller) != null);
        // Added last so that playback state and metadata set on the session also update the
        // activity's controller.
        MediaSessionRouting.controllers.add((android.media.session.MediaController)
                ((android.support.v4.media.session.MediaControllerCompat) get(controller)).getMediaController());
    }

    // Reads a field of main by reflection and wraps the checked exception in an unchecked one, so
    // it can be called inside wait lambdas.
    private Object get(Field field) {
        try {
            return field.get(main);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // Clicks any view of the player screen by id, not only the play button.
    private void play(int id) {
        player.getView().findViewById(id).performClick();
    }

    // part is zero-based while the subtitle counts from one: waitPlaying(1) waits for a subtitle
    // starting with Глава 2, plus a playing MediaPlayer and a non-null session token.
    private void waitPlaying(int part) {
        Waits.until("chapter " + part + " playing", () -> service.audioPlayer.isPlaying()
                && service.getSessionToken() != null && Screens.text(player.getView(), R.id.subtitle).startsWith("Глава " + (part + 1)));
    }

    // 100 ms past the 2000 ms length set in openPlayer, so the current chapter's completion is
    // delivered and whatever follows it runs.
    private void listenToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    /** The service's one-second ticks waiting in the main queue. */
    private static int ticks() throws Exception {
        // Walks the main looper's pending messages through MessageQueue's private head and
        // Message.next. A message counts when its Runnable's class name begins with
        // BackgroundAudioService's name, which includes its nested and anonymous classes.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int count = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m))
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(BackgroundAudioService.class.getName()))
                count++;
        return count;
    }

    // The chapter list counts as open once its adapter is set and exactly four rows are laid out.
    private void openFullList() {
        RecyclerView list = player.getView().findViewById(R.id.recyclerView);
        Waits.until("the chapters", () -> list.getAdapter() != null && list.getChildCount() == 4);
    }

    // The end of the demo shows a message, and its positive button leads to the four-row list.
    @Test
    public void theDemoPlaysAndItsEndOffersTheFullBook() {
        play(R.id.play_pause);
        waitPlaying(0);
        listenToTheEnd();
        assertTrue(Screens.dialogMessage().startsWith("Вы прослушали демо фрагмент книги"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        openFullList();
    }

    @Test
    public void aPlayCommandBeforeAnyListIsIgnoredAndTheTickEndsWithTheService() throws Exception {
        // With no chapter list sent yet, the activity's toggle must leave the player idle; the
        // button then starts chapter 1.
        main.tooglePlayPause();
        assertFalse(service.audioPlayer.isPlaying());
        play(R.id.play_pause);
        waitPlaying(0);
        // Exactly one tick is queued while playing, and onDestroy must remove it.
        assertEquals(1, ticks());
        service.onDestroy();
        assertEquals(0, ticks());
    }

    @Test
    public void aTappedChapterPlaysHighlightedAndTheControlsActOnIt() {
        // Clicking btn_baybook and confirming the dialog brings up the four-row list.
        play(R.id.btn_baybook);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        openFullList();
        RecyclerView list = player.getView().findViewById(R.id.recyclerView);
        // The third row starts the part waitPlaying numbers 1, whose subtitle begins with Глава 2.
        list.getChildAt(2).performClick();
        waitPlaying(1);
        // The playing row's title must switch to the colour #448AFF.
        Waits.until("the highlight", () -> ((TextView) list.getChildAt(2).findViewById(R.id.title)).getCurrentTextColor() == Color.parseColor("#448AFF"));

        // unplugged headphones pause the session, and the button plays again
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Waits.until("paused by the unplug", () -> !service.audioPlayer.isPlaying());
        play(R.id.play_pause);
        Waits.until("playing after the unplug", () -> service.audioPlayer.isPlaying());

        // A second pause and resume, this time through the button alone.
        play(R.id.play_pause);
        Waits.until("paused", () -> !service.audioPlayer.isPlaying());
        play(R.id.play_pause);
        Waits.until("playing again", () -> service.audioPlayer.isPlaying());
        // next moves on to part 2, and prev returns to part 1.
        play(R.id.next);
        waitPlaying(2);
        play(R.id.prev);
        waitPlaying(1);
        main.seekTo(1);
        // Only a lower bound of 1000 ms is checked after seekTo(1), since playback keeps advancing
        // after the seek.
        Waits.until("the new position", () -> service.audioPlayer.getCurrentPosition() >= 1000);

        // Closing the screen must make the service stop itself.
        player.closeOnTheButton();
        Waits.until("the service to stop", () -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theLastChapterEndsTheSessionUnlessRepeatIsOn() throws Exception {
        play(R.id.btn_baybook);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        openFullList();
        // Repeat is switched on before the last row is tapped; the fourth row plays part 2.
        play(R.id.repeat);
        ((RecyclerView) player.getView().findViewById(R.id.recyclerView)).getChildAt(3).performClick();
        waitPlaying(2);
        listenToTheEnd();
        // Still part 2 after its end: with repeat on, the last chapter restarts instead of the
        // session ending.
        waitPlaying(2);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // the replay's tick replaces the first one
        assertEquals(1, ticks());

        // With repeat off again, the next end of the last chapter must make the service stop
        // itself.
        play(R.id.repeat);
        listenToTheEnd();
        Waits.until("the service to stop", () -> shadowOf(service).isStoppedBySelf());
    }
}
