/*
 * Plays audiobook chapters in a background media browser service. A client sends the chapter list
 * and a chapter index through a session custom action. loadTrack then builds a fresh AudioPlayer
 * for that chapter's URL, and the prepared listener fills in session metadata and calls play. The
 * playback state, position, part index and whole list are republished on the session each second
 * while playing, and the foreground notification is rebuilt on each play or pause. The session
 * callback, the player listeners and the focus handler share audioList, part, type and mState, so
 * a custom action must set the list before play, skip or completion can work.
 */
package ru.synovia.urait;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.util.List;

import ru.synovia.urait.model.AudiobookModel;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

/**
 * The service is itself the player's completion listener, wired in initMediaPlayer, and the audio
 * focus listener, passed in successfullyRetrievedAudioFocus.
 */
public class BackgroundAudioService extends MediaBrowserServiceCompat implements OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Custom action names handled by onCustomAction. Any action except PLAY_ON_DEFAULT replaces
     * audioList from the extras, and PLAY_ON_DEMO also changes what onCompletion publishes.
     */
    public static final String PLAY_ON_AUDIOLIST = "play audiolist";
    public static final String PLAY_ON_DEMO = "play DEMO";
    public static final String PLAY_ON_DEFAULT = "play default";
    /**
     * Direction keys for loadTrack. It compares them by reference, so callers must pass these
     * constants themselves, not equal strings built elsewhere.
     */
    public static final String CURRENT = "current";
    public static final String NEXT = "next";
    public static final String PREV = "prev";
    /**
     * Channel id used both when the channel is created and when each notification is built, so the
     * two uses must stay the same.
     */
    String CHANNEL_ID = "ru.gtrf";
    public AudioPlayer audioPlayer;
    private MediaSessionCompat mMediaSessionCompat;
    /**
     * Last state passed to setMediaPlaybackState. onAudioFocusChange restarts the player on focus
     * gain only when this is PLAYING.
     */
    private int mState;
    /**
     * Chapter list received from a client. It is null until the first custom action other than
     * PLAY_ON_DEFAULT or requestDataInPlayer, and only onPlay and the requestDataInPlayer branch
     * check it for null.
     */
    private AudiobookModel audioList;
    /**
     * Zero-based index into audioList.Chapters. loadTrack moves it by one at most and keeps it
     * within 0 to size minus 1.
     */
    private int part;
    /**
     * Name of the last custom action. onCompletion reads it, so it must be set before the first
     * chapter finishes.
     */
    private String type;

    /**
     * Requests lasting music-stream focus with this service as the listener. onPlay does nothing
     * when the request is not granted.
     */
    private boolean successfullyRetrievedAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Pauses through the session callback when audio becomes noisy, so the session publishes
     * PAUSED and offers play again.
     */
    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                mMediaSessionCallback.onPause();
            }
        }
    };

    /**
     * Shortcut with a buffered value of 100 and no error text.
     */
    private void setMediaPlaybackState(int state) {
        setMediaPlaybackState(state, 100, null);
    }

    /**
     * Builds and publishes a full PlaybackStateCompat and also stores the state in mState. Callers
     * must have set audioList, because its chapter title and the list itself are read here.
     */
    private void setMediaPlaybackState(int state, int percent, String error) {
        mState = state;
        Log.d("setMediaPlaybackState", state);
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        // PLAYING offers pause. Every other state offers play instead, and both sets include skip
        // and stop.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_STOP);
        } else {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_STOP |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        }

        // STOPPED replaces the action set chosen above with stop alone.
        if (state == PlaybackStateCompat.STATE_STOPPED) {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_STOP);
        }

        if (state == PlaybackStateCompat.STATE_BUFFERING){
            // The buffered position is set to the percent value passed in.
            playbackstateBuilder.setBufferedPosition(percent);
        }

        if (error != null && !error.isEmpty()) {
            // Error code 0 carries the given text. The player's error listener is the caller that
            // supplies one.
            playbackstateBuilder.setErrorMessage(0, error);
        }
        // Position is read live from the player and speed is 0, so clients extrapolate no
        // movement. The once-per-second tick is what advances the position they see.
        playbackstateBuilder.setState(state, audioPlayer.getCurrentPosition(), 0);

        Bundle extras = new Bundle();
        extras.putInt("part", part);

        // Reads the current chapter title, so part must be within the chapter list here.
        if (state == PlaybackStateCompat.STATE_BUFFERING) {
            extras.putString("subtitle", audioList.Chapters.get(part).Title);
        }

        // The whole chapter list is serialized into every state update, including each one-second
        // tick.
        extras.putSerializable("audioList", audioList);

        playbackstateBuilder.setExtras(extras);

        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build());
    }

    /**
     * Builds session metadata from the book name, the current chapter title and the player's
     * duration, using the launcher icon for all artwork. Both notification builders read title and
     * subtitle back from this metadata, so it must be set before either runs.
     */
    private void initMediaSessionMetadata() {
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        //Notification icon in card
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

        //lock screen icon for pre lollipop
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));

        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, audioList.Name);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, audioList.Name);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, audioList.Chapters.get(part).Title);
        // Track number and count are fixed at 1, not taken from part or the chapter list.
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);
        // onPrepared calls this method, so the duration is read from a player that is ready.
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, audioPlayer.getDuration());
        mMediaSessionCompat.setMetadata(metadataBuilder.build());
    }

    /**
     * The once-per-second tick while playing; onDestroy removes it too.
     */
    private Runnable runnable;
    /**
     * Created anew on each play, bound to the looper of the thread that runs onPlay.
     */
    private Handler mHandler;

    /**
     * Receives transport controls from clients, notification buttons and hardware media buttons,
     * and routes them to the player and to loadTrack.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            Log.d("onPlay");
            // Before any chapter list is loaded there is nothing to play.
            if (audioList == null || !successfullyRetrievedAudioFocus()) {
                return;
            }

            // PLAYING must be published before the notification is built, because
            // createContentIntent reads the controller's playback state into its extras.
            mMediaSessionCompat.setActive(true);
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
            // Also puts the service in the foreground through startForeground.
            showPlayingNotification();
            Log.d("onPlay mMediaPlayer.start()");
            audioPlayer.start();

            /*Инициализируем объект таймштемпа*/
            // A tick left from an earlier play, as when the next track starts by itself, is
            // removed first.
            if (mHandler != null)
                mHandler.removeCallbacks(runnable);
            mHandler = new Handler();
            // Republishes PLAYING every 1000 ms so clients see the position advance, and
            // reschedules itself until removeCallbacks runs in onPause, onStop or onDestroy.
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (audioPlayer != null && mMediaSessionCompat != null &&  audioPlayer.isPlaying()) {
                        setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                    }
                    /*Запускаем таймштемп через коrорое время*/
                    mHandler.postDelayed(this, 1000);
                }

            };
            mHandler.postDelayed(runnable, 1000); // 1 сек

        }

        // Acts only while the player is playing, so a repeated pause leaves the state,
        // notification and tick as they were.
        @Override
        public void onPause() {
            super.onPause();
            Log.d("onPause");
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                showPausedNotification();
                if (mHandler != null)
                    mHandler.removeCallbacks(runnable);
            }
        }

        // Publishes STOPPED, stops playback, removes the tick and calls stopSelf. Abandoning
        // focus, unregistering the receiver and releasing the session happen in onDestroy.
        @Override
        public void onStop() {
            super.onStop();
            Log.d("onDestroy onStop");

            setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
            audioPlayer.stopPlayback();
            audioPlayer.setOnBufferUpdateListener(null);
            if (mHandler != null)
                mHandler.removeCallbacks(runnable);
            stopSelf();
        }

        // Pauses first so the old player publishes PAUSED and drops its tick before loadTrack
        // swaps players. The new player then starts by itself once prepared.
        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.d("onSkipToPrevious");
            onPause();
            loadTrack(PREV);

        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Log.d("onSkipToNext");
            onPause();
            loadTrack(NEXT);
        }

        // requestDataInPlayer only republishes metadata for the current list. PLAY_ON_DEFAULT
        // keeps the list and takes just the part index, and any other action also replaces the
        // list. For example, PLAY_ON_AUDIOLIST with part 2 stores the list, sets part to 2 and
        // loads chapter index 2.
        @Override
        public void onCustomAction(String action, Bundle extras) {
            Log.d("onCustomAction", action, extras);
            // The name is stored even for requestDataInPlayer, and onCompletion later compares
            // against whatever is stored.
            type = action;
            if (type.equals("requestDataInPlayer")) {
                if (audioList != null) {
                    initMediaSessionMetadata();
                }
                return;
            }
            if (!type.equals(PLAY_ON_DEFAULT))
                audioList = (AudiobookModel) extras.getSerializable("audioList");

            // A missing part key yields 0, the first chapter.
            part = extras.getInt("part");

            loadTrack(CURRENT);
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            Log.d("seekto", pos);
            // The position is narrowed to int before it reaches the player.
            audioPlayer.seekTo((int) pos);

        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            super.onPlayFromUri(uri, extras);
        }
    };

    /**
     * Registers the low-importance channel that both notifications use, with no badge and public
     * lock-screen visibility. Calling it again with the same id only updates the existing channel.
     */
    private void createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id of the channel.
        String id = CHANNEL_ID;
        // The user-visible name of the channel.
        CharSequence name = "Плеер Радио ХХ века";
        // The user-visible description of the channel.
        String description = "Плеер Радио ХХ века";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Builds the playing notification with previous, pause, next and stop buttons, the first three
     * shown in compact view, and makes it the foreground notification.
     */
    private void showPlayingNotification() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannel();
        }

        // Title and subtitle come from session metadata, so initMediaSessionMetadata must have run
        // before this.
        MediaControllerCompat controller = mMediaSessionCompat.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        MediaDescriptionCompat description = mediaMetadata.getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        // Ongoing is true, so the user cannot swipe the notification away while it plays. Each
        // button sends a media button intent that reaches the session callback through
        // onStartCommand.
        builder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mMediaSessionCompat.getSessionToken())
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(getApplicationContext(),
                                PlaybackStateCompat.ACTION_STOP)))
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_notification_play)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setContentIntent(createContentIntent())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setOngoing(true)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                .addAction(new NotificationCompat.Action(R.drawable.ic_action_skip_previous, "Предыдущая",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)))
                .addAction(new NotificationCompat.Action(R.drawable.ic_action_pause, "Пауза",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)))
                .addAction(new NotificationCompat.Action(R.drawable.ic_action_skip_next, "Следующая",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)))
                .addAction(new NotificationCompat.Action(R.drawable.ic_action_close, "Стоп",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)));
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notification methods use the same id, so each call replaces the shown notification.
        // onDestroy and onTaskRemoved cancel that id.
        startForeground(15164, notification);
    }

    /**
     * Same layout as the playing notification, but with play in place of pause and not ongoing.
     * Dismissing it fires the delete intent, which sends stop.
     */
    private void showPausedNotification() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannel();
        }

        MediaControllerCompat controller = mMediaSessionCompat.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        MediaDescriptionCompat description = mediaMetadata.getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        builder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mMediaSessionCompat.getSessionToken())
                        .setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(getApplicationContext(),
                                PlaybackStateCompat.ACTION_STOP)))
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_notification_play)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setContentIntent(createContentIntent())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setOngoing(false)
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
                .addAction(new NotificationCompat.Action(R.drawable.ic_action_skip_previous, "Предыдущая",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)))
                .addAction(new NotificationCompat.Action(R.drawable.ic_action_play_arrow, "Воспроизвести",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)))
                .addAction(new NotificationCompat.Action(R.drawable.ic_action_skip_next, "Следующая",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)))
                .addAction(new NotificationCompat.Action(R.drawable.ic_action_close, "Стоп",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)));
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // startForeground is still called here, so the service stays in the foreground while
        // paused.
        startForeground(15164, notification);
    }

    /**
     * Reopens MainActivity, reusing an instance already on top, with part, playback state and list
     * attached. Request code 0 with FLAG_UPDATE_CURRENT means each call overwrites the extras of
     * one shared pending intent.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(getApplicationContext(), MainActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle extras = new Bundle();
        extras.putInt("part", part);
        // Needs a published playback state, which is why both play and pause publish a state
        // before building their notification.
        extras.putInt("PlaybackState", mMediaSessionCompat.getController().getPlaybackState().getState());
        extras.putSerializable("audioList", audioList);
        openUI.putExtras(extras);
        return PendingIntent.getActivity(getApplicationContext(), 0, openUI, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only this app's own package gets a root. Any other caller gets null and cannot browse.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Offers no browsable items; clients control playback through the session instead.
        result.sendResult(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Hands media button intents from the notification and hardware buttons to the session
        // callback.
        MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The player is created before the session, so callbacks that reach audioPlayer find an
        // instance.
        initMediaPlayer();
        initMediaSession();
        initNoisyReceiver();
        Log.d("onCreate", getSessionToken());
    }

    /**
     * Creates a new player with a partial wake lock and full volume, wired back to this service.
     * loadTrack calls this again for every chapter, so all listeners are reattached to each new
     * instance.
     */
    private void initMediaPlayer() {
        audioPlayer = new AudioPlayer(getApplicationContext());
        audioPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        audioPlayer.setVolume(1.0f, 1.0f);
        audioPlayer.setOnCompletionListener(this);
        audioPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                Log.d("onPrepared");
                initMediaSessionMetadata();
                // Play goes through the transport controls so that onPlay handles focus, state,
                // notification and the tick.
                mMediaSessionCompat.getController().getTransportControls().play();
            }
        });

        // Buffering progress is ignored; onStop clears this listener.
        audioPlayer.setOnBufferUpdateListener(new OnBufferUpdateListener() {
            @Override
            public void onBufferingUpdate(int percent) {
            }
        });

        audioPlayer.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(Exception e) {
                Log.e("setOnErrorListener", e.getMessage());
                // Publishes STATE_ERROR with the exception message as the error text.
                setMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, 0, "Ошибка - " + e.getMessage());
                return false;
            }
        });

    }

    /**
     * The session sends media buttons to MediaButtonReceiver and its token is set on the service,
     * so browser clients connect to this session.
     */
    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mMediaSessionCompat.setMediaButtonReceiver(pendingIntent);
        setSessionToken(mMediaSessionCompat.getSessionToken());
    }

    /**
     * Registered for the whole life of the service and unregistered in onDestroy.
     */
    private void initNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mNoisyReceiver, filter);
    }

    /**
     * Gain restarts the player and restores full volume only if mState is PLAYING. Ducking lowers
     * the volume to 0.3, a transient loss pauses the player and a full loss stops it, each acting
     * on the player directly rather than through the session callback. For example, after a
     * transient loss then a gain, mState is still PLAYING, so start runs again.
     */
    @Override
    public void onAudioFocusChange(int audioFocusChange) {
        switch (audioFocusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mState == PlaybackStateCompat.STATE_PLAYING) {
                    if (audioPlayer == null) return;
                    if (!audioPlayer.isPlaying()) {
                        Log.d("AUDIOFOCUS_GAIN mMediaPlayer.start()");
                        audioPlayer.start();
                    }
                    audioPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (audioPlayer != null) {
                    audioPlayer.setVolume(0.3f, 0.3f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                audioPlayer.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (audioPlayer.isPlaying()) audioPlayer.stopPlayback();
                break;
        }
    }

    /**
     * Runs when a chapter ends. It loads the next chapter if one remains or repeat is on, and
     * otherwise stops through the transport controls, which runs onStop. For example, with 5
     * chapters at part 3, 4 < 5 loads part 4; at part 4, 5 < 5 fails, so playback stops.
     */
    @Override
    public void onCompletion() {
        Log.d("onCompletion");
        if (type.equals(PLAY_ON_DEMO))
            setMediaPlaybackState(666);

        if (isNeedRepeate() || part + 1 < audioList.Chapters.size()) {
            loadTrack(NEXT);
            // Published after loadTrack has already published CONNECTING, so this value is what
            // clients hold until the new player is prepared.
            setMediaPlaybackState(10);
        } else {
            mMediaSessionCompat.getController().getTransportControls().stop();
        }
    }

    /**
     * Moves part by one for NEXT or PREV unless repeat is on; with repeat on, or at either end of
     * the list, the same chapter reloads from the start. For example, with 4 chapters at part 3,
     * NEXT finds 3+1 >= 4, pauses and keeps part 3. CURRENT leaves part alone.
     */
    private void loadTrack(String next) {
        Log.d("repeate", next, isNeedRepeate());
        if (next == NEXT && !isNeedRepeate())
            if (part + 1 >= audioList.Chapters.size()) {
                audioPlayer.pause();
            } else {
                part++;
            }

        if (next == PREV && !isNeedRepeate())
            if (part - 1 < 0) {
                audioPlayer.pause();
            } else {
                part--;
            }

        // CONNECTING is published while the old player still exists, because setMediaPlaybackState
        // reads its position.
        setMediaPlaybackState(PlaybackStateCompat.STATE_CONNECTING, 0, null);
        if (audioPlayer != null)
            audioPlayer.release();

        initMediaPlayer();
        audioPlayer.setDataSource(Uri.parse(audioList.Chapters.get(part).Url));
        // Preparation is asynchronous, and playback starts in the prepared listener, not here.
        audioPlayer.prepareAsync();
    }

    /**
     * Reads the repeat flag from shared preferences, defaulting to false. It is read on every
     * call, so a change applies to the next chapter.
     */
    private boolean isNeedRepeate() {
        return Utils.getSharedPreferences(getApplicationContext()).getBoolean("repeate", false);
    }

    /**
     * Undoes what onCreate and onPlay set up: playback, the tick, audio focus, the noisy receiver,
     * the session and the notification.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy");

        if (audioPlayer != null)
            audioPlayer.stopPlayback();
        if (mHandler != null)
            mHandler.removeCallbacks(runnable);

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
        unregisterReceiver(mNoisyReceiver);
        mMediaSessionCompat.release();
        NotificationManagerCompat.from(this).cancel(15164);
    }

    /**
     * Swiping the app away stops playback, removes the notification and stops the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("onTaskRemoved");

        if (audioPlayer != null)
            audioPlayer.stopPlayback();

        NotificationManagerCompat.from(this).cancel(15164);

        stopSelf();
    }
}
