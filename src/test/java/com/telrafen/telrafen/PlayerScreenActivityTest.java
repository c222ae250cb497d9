/*
 * Tests the player on three song files, opened at the middle one, with ShadowMediaPlayer giving
 * each a length: play and pause, next and previous through the sorted list, repeat, audio focus
 * changes, and releasing the player, timer and focus on Back. The tests read the activity's fields
 * mp, t and audioManager directly.
 */
package com.telrafen.telrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenActivityTest {
    private ActivityController<PlayerScreenActivity> controller;
    private PlayerScreenActivity player;

    @Before
    public void openSecondSong() throws Exception {
        // Three songs are stored and three empty files created, and the player opens at "b.mp3" so
        // it has neighbours on both sides.
        TestData.logIn("A", "b", "c");
        File dir = TestData.addFiles("A.mp3", "b.mp3", "c.mp3");
        for (String name : new String[] {"A.mp3", "b.mp3", "c.mp3"}) {
            // ShadowMediaPlayer needs media info for each data source; each file gets a length of
            // 10000 ms and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir.getPath() + "/" + name),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        Intent intent = new Intent(TestData.context(), PlayerScreenActivity.class).putExtra("fileName", "b.mp3");
        controller = Robolectric.buildActivity(PlayerScreenActivity.class, intent).setup();
        player = controller.get();
    }

    private String songTitle() {
        return ((TextView) player.findViewById(R.id.song_title)).getText().toString();
    }

    @Test
    public void playAndPauseSwitchTagIconAndPlayback() {
        ImageButton play = player.findViewById(R.id.playBtn);
        play.performClick();
        // The tag "1" marks playing and "0" paused, and the icon switches between pause and play
        // with it.
        assertEquals("1", play.getTag());
        assertEquals(R.drawable.pause_btn, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertTrue(player.mp.isPlaying());

        play.performClick();
        assertEquals("0", play.getTag());
        assertEquals(R.drawable.play_btn, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertFalse(player.mp.isPlaying());
    }

    @Test
    public void nextAndPreviousFollowTheSortedList() {
        // At first the title shows the file name with its extension; after Next it shows the name
        // alone.
        assertEquals("b.mp3", songTitle());
        TestData.click(player, "Next");
        assertEquals("c", songTitle());
        TestData.click(player, "Next");
        // Next on the last song stays on it.
        assertEquals("c", songTitle());

        // Five seconds in, Previous restarts the current song; the looper is idled so posted work
        // runs before the checks, and a second Previous from position 0 goes back to "b".
        shadowOf(player.mp).setCurrentPosition(5000);
        TestData.click(player, "Previous");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c", songTitle());
        assertEquals(0, player.mp.getCurrentPosition());
        TestData.click(player, "Previous");
        assertEquals("b", songTitle());
    }

    @Test
    public void repeatLoopsAndSurvivesNext() {
        // Repeat sets the tag to "1" and makes the player loop; looping must stay on after Next
        // loads another song.
        TestData.click(player, "Repeat");
        assertEquals("1", player.findViewById(R.id.repeatBtnTouched).getTag());
        assertTrue(player.mp.isLooping());
        TestData.click(player, "Next");
        assertTrue(player.mp.isLooping());
        TestData.click(player, "Repeat");
        assertFalse(player.mp.isLooping());
    }

    @Test
    public void focusGainResumesOnlyPlaybackThatALossPaused() {
        ImageButton play = player.findViewById(R.id.playBtn);
        play.performClick();
        // The listener the activity passed with its last focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(player.audioManager).getLastAudioFocusRequest().listener;
        // Kept so the check below shows that a gain while already playing does not start a new
        // timer.
        Timer timer = player.t;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertSame(timer, player.t);

        // A transient loss pauses playback, and the following gain resumes it because the loss was
        // what paused it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.mp.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.mp.isPlaying());

        // Here the user pauses first, so a loss followed by a gain must leave playback paused.
        play.performClick();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("0", play.getTag());
        assertFalse(player.mp.isPlaying());
    }

    @Test
    public void backReleasesThePlayerTimerAndFocus() {
        ((ImageButton) player.findViewById(R.id.playBtn)).performClick();
        MediaPlayer mediaPlayer = player.mp;
        Timer timer = player.t;
        // Back finishes the activity, and the controller then runs the rest of the lifecycle,
        // where the release happens.
        player.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();

        // END is the state ShadowMediaPlayer reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        // A cancelled Timer takes no new task.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
        ShadowAudioManager audio = shadowOf(player.audioManager);
        // The listener given up must be the same one that was registered.
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }
}
