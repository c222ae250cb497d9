/*
 * Plays one audio file from the download directory, picked by the "fileName" extra, with
 * play/pause, seek, previous, next and repeat controls. onCreate sorts the directory listing
 * case-insensitively to find the track's position, prepares a MediaPlayer and wires the seek bar.
 * playBtnTouched requests audio focus before play() starts the player and a fresh Timer, whose
 * task refreshes the elapsed time and seek bar once a second. pause(), dragging the seek bar and
 * loadNewSong cancel that timer. loadNewSong swaps in a newly prepared MediaPlayer for a
 * neighbouring file, which starts paused but keeps repeat on, and the completion listener advances
 * to the next file unless the player loops.
 */
package com.telrafen.telrafen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerScreenActivity extends AppCompatActivity {
    MediaPlayer mp;
    /**
     * True between play() and pause(); the seek-bar and focus listeners read it to decide whether
     * to resume or pause.
     */
    Boolean playerIsPlaying = false;
    /**
     * Set only by the focus listener when it pauses playing audio, and cleared by play(), so a
     * focus gain never resumes a pause the user chose.
     */
    Boolean pausedByFocusLoss = false;
    /**
     * Any focus loss, including a duckable one, pauses playback, and only if something is playing;
     * regaining focus resumes only playback that a loss paused.
     */
    private final AudioManager.OnAudioFocusChangeListener afChangeListener = focusChange ->
    {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (pausedByFocusLoss) play();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (playerIsPlaying) {
                    pause();
                    pausedByFocusLoss = true;
                }
                break;
        }
    };
    AudioManager audioManager;
    GetShowResponse.Organization organization;
    GetShowResponse.Show show;
    /**
     * Directory file names, sorted the same way SongListActivity sorts its list, so previous and
     * next follow the order the user saw.
     */
    ArrayList<String> listOfSongs;
    /**
     * Songs of the first show of the last fetched organization; stays null when nothing was
     * fetched.
     */
    ArrayList<GetShowResponse.Song> arrayOfSongs;
    /**
     * Position of the current file in listOfSongs, or -1 when indexOf finds no match. In that case
     * next moves to index 0, and previous never changes track.
     */
    int indexOfCurrentSong;
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_screen);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        final WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Dark status and navigation bar icons
        windowInsetsController.setAppearanceLightStatusBars(true);
        windowInsetsController.setAppearanceLightNavigationBars(true);
        // Padding the first child of the content frame by the system-bar insets keeps the controls
        // clear of the transparent bars drawn edge to edge. Returning CONSUMED stops the insets
        // reaching its children.
        ViewCompat.setOnApplyWindowInsetsListener(((ViewGroup)findViewById(android.R.id.content).getRootView().findViewById(android.R.id.content)).getChildAt(0), (View v, WindowInsetsCompat insets) -> {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return WindowInsetsCompat.CONSUMED;
        });
        // Keeps the display awake for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        String fileName = intent.getStringExtra("fileName");
        Button rep = findViewById(R.id.repeatBtnTouched);
        // Gives the button the same "off" look that repeatButtonTouched restores; the on/off state
        // itself is held in the button's tag.
        rep.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat_btn_background));

        organization = NetworkHelper.getLastFetchedOrganization(this);

        if (organization != null) {
            // Only the first show is used, both for the title and for song metadata.
            show = organization.organizationShows.get(0);
            arrayOfSongs = show.songs;
        }

        // File.list() returns null when the path is not a readable directory.
        String[] fileList = NetworkHelper.getDirectory(this).list();
        if (fileList != null) {
            if (fileList.length == 0) {
                Log.d("mtpit", "The directory is empty");
            } else for (String name : fileList) {
                Log.d("mtpit", name);
            }
            listOfSongs = new ArrayList<>();
            Collections.addAll(listOfSongs, fileList);
            // Case-insensitive order, e.g. "b.mp3" sorts before "C.mp3".
            Collections.sort(listOfSongs, String::compareToIgnoreCase);
        }
        indexOfCurrentSong = listOfSongs.indexOf(fileName);

        // The title stays empty when no organization was fetched.
        SpannableString ss = new SpannableString(show != null ? show.showName : "");
        TextView showTitleView = findViewById(R.id.show_title);
        showTitleView.setText(ss);
        TextView songTitleView = findViewById(R.id.song_title);
        songTitleView.setText(fileName);

        String file_path = NetworkHelper.getDirectory(this).getPath() + "/" + fileName;
        Log.d("PlayerScreenActivity", "file path: " + file_path);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mp = new MediaPlayer();
        mp.setAudioAttributes(playbackAttributes());
        // The listeners go on before any data source, so completion and errors are handled from
        // the first play.
        mediaPlayerCompletion(mp);

        // Failures are only logged. A failed setDataSource makes prepare() throw below, which is
        // caught too, leaving the duration label as laid out.
        try {
            mp.setDataSource(file_path);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        int time = 0;
        try {
            // prepare() is synchronous, so the duration is known before the screen is shown.
            mp.prepare();
            time = mp.getDuration();
            TextView rightSeekTimeTextView = findViewById(R.id.rightSeekTimeTextView);
            rightSeekTimeTextView.setText(calculateTime(time));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Back only stops the player before finishing; releasing it and abandoning focus happen in
        // onDestroy.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // back button handling goes here
                if (mp != null) {
                    mp.stop();
                }
                finish();
            }
        });

        SeekBar bar1 = findViewById(R.id.seekBar1);
        bar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0–100 maps onto the duration: progress 25 on a 200000 ms track
                    // seeks to 50000 ms, shown as "00:50".
                    double time = mp.getDuration() * (progress / 100.0);
                    TextView leftSeekTimeTextView = findViewById(R.id.leftSeekTimeTextView);
                    leftSeekTimeTextView.setText(calculateTime((int) time));
                    mp.seekTo((int) time); // seek to that duration
                }
            }

            // While playing, the player is paused and the timer killed so ticks don't move the
            // thumb under the finger. playerIsPlaying stays true so the release knows to resume.
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (playerIsPlaying && t != null) {
                    mp.pause();
                    t.cancel();
                    t.purge();
                    t = null;
                }
            }

            // Resumes with a brand-new Timer, because a cancelled Timer can't be scheduled again.
            // When paused, the seek simply stays applied.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (playerIsPlaying) {
                    mp.start();
                    startTimer();
                    t.scheduleAtFixedRate(task, 0, 1000);
                }
            }
        });
    }

    /**
     * The tag "0" means paused and "1" playing. In the paused state a tap requests full focus and
     * starts only if it is granted; otherwise the tap pauses. API 26+ uses AudioFocusRequest and
     * older levels the stream-type overload, both registering afChangeListener.
     */
    public void playBtnTouched(@NonNull View view) {
        ImageButton pb = findViewById(R.id.playBtn);

        if (pb.getTag().toString().equals("0")) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int result = audioManager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes())
                        .setOnAudioFocusChangeListener(afChangeListener)
                        .build());
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    play();
            } else {
                int result = audioManager.requestAudioFocus(afChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    play();
            }
        } else pause();
    }

    /**
     * Sets the button, tag and flags before starting the player, so the focus and seek listeners
     * see the playing state at once.
     */
    public void play() {
        ImageButton pb = findViewById(R.id.playBtn);
        pb.setImageResource(R.drawable.pause_btn);
        pb.setTag("1");
        playerIsPlaying = true;
        pausedByFocusLoss = false;
        mp.start();
        startTimer();
        // startTimer must run first, since it creates both t and task; ticks begin immediately and
        // then repeat every 1000 ms.
        t.scheduleAtFixedRate(task, 0, 1000);
    }

    /**
     * Cancelling and nulling the timer lets the next play() start a fresh one. purge() drops the
     * cancelled task from its queue.
     */
    public void pause() {
        ImageButton pb = findViewById(R.id.playBtn);
        pb.setImageResource(R.drawable.play_btn);
        pb.setTag("0");
        playerIsPlaying = false;
        mp.pause();
        if (t != null) {
            t.cancel();
            t.purge();
            t = null;
        }
    }

    Timer t ;
    TimerTask task;
    /**
     * Only builds the Timer and its task; callers schedule it. Ticks run on the Timer's own
     * thread, so each one hops to the UI thread and checks mp, which onDestroy nulls.
     */
    public void startTimer() {
        t = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() ->
                {
                    TextView leftSeekTimeTextView = findViewById(R.id.leftSeekTimeTextView);
                    if (mp != null) {
                        int currentPosition = mp.getCurrentPosition();
                        int totalDuration = mp.getDuration();
                        leftSeekTimeTextView.setText(calculateTime(mp.getCurrentPosition()));
                        SeekBar bar1 = findViewById(R.id.seekBar1);
                        // Percent played, truncated: 50000 of 200000 ms gives 25.
                        bar1.setProgress((int) (((double) currentPosition / totalDuration) * 100));
                    }

                }
                );

            }
        };
    }

    /**
     * Formats milliseconds as mm:ss and drops whole hours: 3725000 ms is 3725 s, which becomes 125
     * s after %3600, giving "02:05".
     */
    public String calculateTime(int timeInMilliSeconds) {
        int seconds = timeInMilliSeconds / 1000;
        seconds %= 3600;
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Within the first 3000 ms this steps back one file, unless it is on the first one; later it
     * rewinds the current file. For example, 2500 ms goes back and 4000 ms restarts.
     */
    public void previousBtnTouched(View view) {
        if (mp.getCurrentPosition() < 3000) {
            if (indexOfCurrentSong > 0) {
                this.indexOfCurrentSong--;
                loadNewSong();
            }
        } else resetControlsToStart();
    }

    /**
     * Leaves the play state and the timer alone, so a playing track carries on from 0 and the next
     * tick redraws the bar.
     */
    public void resetControlsToStart()
    {
        mp.seekTo(0);
        TextView leftSeekTimeTextView = findViewById(R.id.leftSeekTimeTextView);
        leftSeekTimeTextView.setText(calculateTime(0));
        SeekBar bar1 = findViewById(R.id.seekBar1);
        bar1.setProgress(0);
    }

    /**
     * Does nothing on the last file. The completion listener calls it with a null view, which is
     * never read.
     */
    public void nextBtnTouched(View view) {
        if (indexOfCurrentSong < listOfSongs.size() - 1) {
            this.indexOfCurrentSong++;
            loadNewSong();
        }
    }

    public void loadNewSong() {
        // Splitting on ".mp3" turns "Intro.mp3" into "Intro", which is shown as the title and
        // rebuilt into "Intro.mp3" for the path.
        String songName = listOfSongs.get(indexOfCurrentSong).split("\\.mp3")[0];

        int index = 0;
        while (arrayOfSongs != null && index < arrayOfSongs.size() && !songName.equalsIgnoreCase(arrayOfSongs.get(index).songName)) {
            index++;
        }

        TextView songTitleView = findViewById(R.id.song_title);
        songTitleView.setText(songName);
        String file_path = NetworkHelper.getDirectory(this).getPath() + "/" + songName + ".mp3";
        Log.d("PlayerScreenActivity", "file path: " + file_path);

        ImageButton pb = findViewById(R.id.playBtn);
        boolean rep = false;

        // If playing, going through playBtnTouched takes its pause branch. The timer then stops
        // before the old player is released, and the new file loads paused.
        if (pb.getTag().toString().equals("1")) {
            playBtnTouched(pb);
        }
        Button repbtn = findViewById(R.id.repeatBtnTouched);
        // Repeat is switched off on the old player and remembered in rep. It is switched back on
        // once the new player is prepared, so the new player loops and the button shows "on"
        // again.
        if (repbtn.getTag().toString().equals("1")) {
            repeatButtonTouched(repbtn);
            rep = true;
        }
        // The old player is fully released before a new one is built. Focus is abandoned here, so
        // the next play requests it again.
        mp.stop();
        mp.reset();
        mp.release();
        audioManager.abandonAudioFocus(afChangeListener);
        mp = new MediaPlayer();
        mp.setAudioAttributes(playbackAttributes());
        // Every new player needs its completion and error listeners set again.
        mediaPlayerCompletion(mp);
        try {
            mp.setDataSource(file_path);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        int time = 0;
        try {
            mp.prepare();
            time = mp.getDuration();
            // Repeat is restored only if prepare succeeded, since the call sits inside the try.
            if (rep) repeatButtonTouched(repbtn);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        TextView rightSeekTimeTextView = findViewById(R.id.rightSeekTimeTextView);
        rightSeekTimeTextView.setText(calculateTime(time));
        TextView leftSeekTimeTextView = findViewById(R.id.leftSeekTimeTextView);
        leftSeekTimeTextView.setText("00:00");
        SeekBar bar1 = findViewById(R.id.seekBar1);
        bar1.setProgress(0);

    }

    /**
     * Completion advances only when the player isn't looping. Because the error listener returns
     * true, MediaPlayer treats errors as handled and does not call the completion listener, so an
     * error never skips to the next file.
     */
    public void mediaPlayerCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.setOnCompletionListener(mp1 -> {
            if (!mp1.isLooping()) nextBtnTouched(null);
        });
        mediaPlayer.setOnErrorListener((mp1, what, extra) -> {
            // what and extra are joined with no separator: what 1 and extra 5 log "Error(15)".
            Log.e(getPackageName(), String.format("Error(%s%s)", what, extra));
            return true;
        });

    }

    /**
     * The button's tag holds the state ("0" off, "1" on), and each call flips both the tag and
     * looping on the current mp. loadNewSong calls this twice to carry repeat across a player
     * swap.
     */
    public void repeatButtonTouched(View view) {
        Button repeatButton = findViewById(R.id.repeatBtnTouched);
        if (repeatButton.getTag().toString().equals("0")) {
            repeatButton.setTag("1");
            repeatButton.setBackgroundColor(getResources().getColor(R.color.highlightButtonColor));
            repeatButton.setTextColor(Color.WHITE);
            mp.setLooping(true);
        } else {
            repeatButton.setTag("0");
            repeatButton.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat_btn_background));
            repeatButton.setTextColor(Color.WHITE);
            mp.setLooping(false);
        }
    }
    /**
     * The player and the focus request share these attributes, so focus is requested for music
     * media.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private  AudioAttributes playbackAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Back and a recreation both end here: the timer, the player and audio focus are released, and
     * mp is nulled for timer ticks already posted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (t != null) t.cancel();
        mp.release();
        mp = null;
        audioManager.abandonAudioFocus(afChangeListener);
    }
}
