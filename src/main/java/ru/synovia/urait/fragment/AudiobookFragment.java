/*
 * Shows a book's audiobook screen and drives the player owned by MainActivity. firstInitView binds
 * the views, loads the cover, wires the controls and requests the demo version through
 * AudiobookApi.request(true). The buy button and the end-of-demo dialog both call loadAudiobook,
 * which requests the full version and lists its chapters in the RecyclerView. Controls forward to
 * MainActivity (setFilePlay, tooglePlayPause, skipToPrev, skipToNext, seekTo), and MainActivity
 * reports back through setState and setMetaDate, which update the seek bar, the time labels and
 * the adapter. The isDemo, isSetFilePlay and mDuration fields connect these paths.
 */
package ru.synovia.urait.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.synovia.urait.MainActivity;
import ru.synovia.urait.R;
import ru.synovia.urait.adapter.AudiobookAdapter;
import ru.synovia.urait.api.AudiobookApi;
import ru.synovia.urait.core.BaseFragment;
import ru.synovia.urait.core.ICallBackTApi;
import ru.synovia.urait.core.RequestException;
import ru.synovia.urait.core.SimpleAlertDialog;
import ru.synovia.urait.model.AudiobookModel;
import ru.synovia.urait.model.DownloadedBookModel;
import ru.synovia.urait.utils.Utils;

import trikita.log.Log;

public class AudiobookFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam2;
    private DownloadedBookModel downloadedBookModel;
    private AudiobookAdapter adapter;
    private RecyclerView recyclerView;
    private AudiobookModel audiobookModel;
    private BottomNavigationView bottomNavigationView;
    /**
     * isDemo is true after a demo load and false after a full load. isSetFilePlay turns true once
     * metadata arrives, which switches the play button from starting a file to toggling it.
     * isTrackingTouchSeekBar stops playback updates from moving the bar while the user drags it.
     */
    private boolean isPlay, isTrackingTouchSeekBar, isDemo, isSetFilePlay;

    private ImageView playerPlayPause, playerNext, playerPrev, playerRepeat;
    private TextView playerTimeNow, playerTimeEnd, playerSubtitle;
    private SeekBar playerSeek_bar;
    private View playerBuffering;
    /**
     * Both values are in seconds.
     */
    private int mPosition,mDuration;



    public AudiobookFragment() {
        // Required empty public constructor
    }

    /**
     * The model is stored as a Serializable under ARG_PARAM1 and read back in onCreate.
     * firstInitView dereferences it, so the fragment must be created through this factory.
     */
    public static AudiobookFragment newInstance(DownloadedBookModel downloadedBookModel) {
        AudiobookFragment fragment = new AudiobookFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, downloadedBookModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            downloadedBookModel = (DownloadedBookModel) getArguments().getSerializable(ARG_PARAM1);
        }
    }


    @Override
    public int setLAYOUT_ID() {
        return R.layout.fragment_audiobook;
    }

    @Override
    public int setTitle() {
        return R.string.title_audiobook;
    }


    @Override
    public void firstInitView() {
        // The activity's bottom navigation is hidden in onResume and shown again in onPause.
        bottomNavigationView = (BottomNavigationView) getActivity().findViewById(R.id.bottom_navigation);

        ((TextView) rootView.findViewById(R.id.title)).setText(downloadedBookModel.title);
        ImageView img = rootView.findViewById(R.id.img);
        // The cover URL is the fixed path with the book's contentId appended.
        Glide.with(getContext())
                .load("https://books.example/book/cover/" + downloadedBookModel.contentId)
                .into(img);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        rootView.findViewById(R.id.btn_baybook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming the dialog only triggers loadAudiobook.
                SimpleAlertDialog.show(getContext(),"Покупка совершена!", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadAudiobook();
                    }
                });


            }
        });

        playerPlayPause = rootView.findViewById(R.id.play_pause);
        playerSubtitle = rootView.findViewById(R.id.subtitle);
        playerTimeNow = rootView.findViewById(R.id.time_now);
        playerTimeEnd = rootView.findViewById(R.id.time_end);
        playerRepeat = rootView.findViewById(R.id.repeat);
        playerNext = rootView.findViewById(R.id.next);
        playerPrev = rootView.findViewById(R.id.prev);
        playerSeek_bar = rootView.findViewById(R.id.seek_bar);
        playerBuffering = rootView.findViewById(R.id.buffering);

        playerPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a load has set audiobookModel. Before any metadata, it starts
                // chapter 0 with a label that depends on isDemo; afterwards it toggles play and
                // pause.
                if (audiobookModel == null)return;
                if (!isSetFilePlay){
                    if (isDemo)
                        getMainActivity().setFilePlay(audiobookModel, 0, "play DEMO");
                    else
                        getMainActivity().setFilePlay(audiobookModel, 0, "play audiolist");
                }else
                    getMainActivity().tooglePlayPause();
            }
        });
        playerPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().skipToPrev();
            }
        });
        playerNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().skipToNext();
            }
        });
        // Seeking is applied only on release. The bar's max is mDuration, so the progress passed
        // to seekTo is in seconds.
        playerSeek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTrackingTouchSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                getMainActivity().seekTo(seekBar.getProgress());
                isTrackingTouchSeekBar = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        // The repeat icon reflects the "repeate" preference, which defaults to false.
        if (Utils.getSharedPreferences(getContext()).getBoolean("repeate", false))
            playerRepeat.setImageResource(R.drawable.ic_repeat_on);
        else
            playerRepeat.setImageResource(R.drawable.ic_repeat_off);
        playerRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current value and writes its opposite with commit, which saves
                // synchronously.
                boolean repeate = Utils.getSharedPreferences(getContext()).getBoolean("repeate", false);
                Log.d("repeate2", repeate);
                if (!repeate){
                    ((ImageView)v).setImageResource(R.drawable.ic_repeat_on);
                    Utils.getSharedPreferencesEditor(v.getContext()).putBoolean("repeate", true).commit();
                }else{
                    ((ImageView)v).setImageResource(R.drawable.ic_repeat_off);
                    Utils.getSharedPreferencesEditor(v.getContext()).putBoolean("repeate", false).commit();
                }


            }
        });

        // Loads the demo version. On success it disables skipping and forces repeat off, in both
        // the icon and the preference.
        new AudiobookApi(getContext())
                .request(true)
                .setCallBackApi(new ICallBackTApi<AudiobookModel>() {
                    @Override
                    public void onComplete(AudiobookModel result, Context mContext) {
                        isDemo = true;
                        audiobookModel = result;
                        playerNext.setEnabled(false);
                        playerPrev.setEnabled(false);
                        playerNext.setImageResource(R.drawable.ic_skip_right_off);
                        playerPrev.setImageResource(R.drawable.ic_skip_left_off);
                        playerRepeat.setImageResource(R.drawable.ic_repeat_off);
                        Utils.getSharedPreferencesEditor(getContext()).putBoolean("repeate", false).commit();
                        // Each chapter overwrites the subtitle and end time, so the last chapter's
                        // values remain; an empty Chapters list leaves both labels unchanged.
                        for (AudiobookModel.ChapterModel item:result.Chapters){
                            Log.d("AudiobookApi", item.Title,item.Url);
                            playerSubtitle.setText(item.Title);
                            playerTimeEnd.setText(item.Duration);
                        }


                    }

                    @Override
                    public void onException(RequestException e, Context mContext) {
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }).run();
    }


    @Override
    public void onResume() {
        super.onResume();
        bottomNavigationView.setVisibility(View.GONE);
        // Asks the player to resend its state, so setState and setMetaDate refresh this screen
        // after it returns.
        getMainActivity().requestDataInPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        bottomNavigationView.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the buy card for the chapter list and shows progress while the full version loads.
     */
    private void loadAudiobook(){
        rootView.findViewById(R.id.card_book).setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        setProgressLayout(true);
        new AudiobookApi(getContext())
                .request(false)
                .setCallBackApi(new ICallBackTApi<AudiobookModel>() {
                    @Override
                    public void onComplete(AudiobookModel result, Context mContext) {
                        playerNext.setEnabled(true);
                        playerPrev.setEnabled(true);
                        playerNext.setImageResource(R.drawable.ic_skip_right);
                        playerPrev.setImageResource(R.drawable.ic_skip_left);
                        isDemo = false;
                        // Clearing isSetFilePlay makes the next play press start chapter 0 of the
                        // full book instead of toggling the demo track.
                        isSetFilePlay = false;
                        audiobookModel = result;
                        for (AudiobookModel.ChapterModel item:result.Chapters)
                            Log.d("AudiobookApi", item.Title,item.Url);
                        adapter = new AudiobookAdapter(result, new View.OnClickListener(){

                            @Override
                            public void onClick(View v) {
                                // The clicked row's view tag, cast to Integer, is the chapter
                                // index passed to the player.
                                getMainActivity().setFilePlay(audiobookModel, (Integer)v.getTag(), "play audiolist");
                            }
                        });
                        recyclerView.setAdapter(adapter);
                        setProgressLayout(false);
                    }

                    @Override
                    public void onException(RequestException e, Context mContext) {
                        // Progress is hidden on both outcomes, so the screen never stays in the
                        // loading state.
                        setProgressLayout(false);
                        showSimpleError(e.getMessage());
                    }
                }).run();

    }

    /**
     * Forwards the state to the adapter first when one exists, then updates the player controls
     * from the state code.
     */
    public void setState(PlaybackStateCompat state){
        if (adapter !=null)
            adapter.setState(state);
        switch (state.getState()){
            case PlaybackStateCompat.STATE_CONNECTING:
                isPlay = false;
                // Connecting resets the bar and the "now" label to 0 and shows the whole current
                // max as the end time.
                playerBuffering.setVisibility(View.VISIBLE);
                playerSeek_bar.setProgress(0);
                Log.d("STATE_CONNECTING",playerSeek_bar.getMax());
                playerTimeNow.setText(Utils.secToStringTime(0));
                playerTimeEnd.setText(Utils.secToStringTime(playerSeek_bar.getMax()));
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                isPlay = false;
                Log.d("STATE_STOPPED");
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                isPlay = false;
                playerPlayPause.setImageResource(R.drawable.ic_play_player);
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                Log.d("STATE_PLAYING");
                isPlay = true;
                playerPlayPause.setImageResource(R.drawable.ic_pause_player);

                playerBuffering.setVisibility(View.GONE);
                // Position arrives in milliseconds and is truncated to seconds; for example, 65400
                // ms becomes 65.
                mPosition = (int)(state.getPosition()/1000);
                playerTimeNow.setText(Utils.secToStringTime(mPosition));
                // The end label shows remaining time from the current max before setMax runs, for
                // example max 300 and position 65 show 235.
                playerTimeEnd.setText(Utils.secToStringTime(playerSeek_bar.getMax() - mPosition));
                if (!isTrackingTouchSeekBar){
                    playerSeek_bar.setProgress(mPosition);
                    playerSeek_bar.setMax(mDuration);
                }
                break;
            // 666 is a custom state value outside the PlaybackStateCompat constants; in demo mode
            // it offers the full book, and otherwise nothing happens.
            case 666:
                if (isDemo){
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setMessage("Вы прослушали демо фрагмент книги. Полную версию Вы можете купить");
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "купить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            loadAudiobook();
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "отмена", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                break;
        }
    }

    /**
     * Marks a file as loaded and resets the bar and labels for the new track.
     */
    public void setMetaDate(MediaMetadataCompat metadata){
        isSetFilePlay = true;
        playerSubtitle.setText(metadata.getDescription().getSubtitle());
        // The cast applies to the long before the division, and the integer division truncates;
        // for example, 180999 ms becomes 180 s.
        mDuration = (int)metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)/1000;
        playerSeek_bar.setProgress(0);
        playerSeek_bar.setMax(mDuration);
        playerTimeNow.setText(Utils.secToStringTime(0));
        playerTimeEnd.setText(Utils.secToStringTime(playerSeek_bar.getMax()));
        Log.d("setMetaDate",playerSeek_bar.getMax());
    }

    /**
     * Assumes the fragment is hosted by MainActivity; another host would fail on this cast.
     */
    private MainActivity getMainActivity(){
        return (MainActivity)getActivity();
    }


    /**
     * Stops playback in the activity's player.
     */
    public void closeOnTheButton() {
        getMainActivity().stop();
    }
}
