/*
 * Robolectric tests that play tracks through the Audio436533 screen bound to AudioService. Every
 * media source is given a 3000 ms length, and each created player's shadow is kept so tests can
 * fire its completion and error callbacks. Clicks on the screen start service intents, and
 * deliver() hands those to the service's onStartCommand. idle(ms) advances the main looper clock,
 * which moves playback, progress updates and track ends forward. Assertions assume the playlist's
 * rows 0, 1 and 2 are Tone A, Tone C and Tone E.
 */
package com.velleto.songsofadele;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private AudioService service;
    private Audio436533 screen;
    private ShadowMediaPlayer player;

    @Before
    public void setUp()
    {
        // A length of 3000 ms with no preparation delay, so the total time reads "0:03".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        // Only the most recently created player is kept; the tests fire listeners on it.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        service = StartScreen.bindAudioService();
        StartScreen.bindCacheService();
        // Both services are bound before launch, so the screen connects to them when it starts.
        screen = StartScreen.launch().get();
    }

    @After
    public void tearDown()
    {
        // The service did not come from a controller here, so it is destroyed directly.
        service.onDestroy();
        Audio436533_PlaylistManager.setCurrentPlaylist(null);
    }

    private void deliver()
    {
        Intent intent;
        // Drains every queued start; only AudioService intents are delivered, and other services'
        // starts are dropped. The looper runs after each one so posted work finishes before the
        // next.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int row)
    {
        // Layout is needed before the RecyclerView has child rows to click.
        StartScreen.layOut(screen);
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        deliver();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void stop()
    {
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
    }

    private void idle(long ms)
    {
        // Moves the main looper clock forward by the given time, running the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id)
    {
        return StartScreen.text(screen.getWindow().getDecorView(), id);
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SeekBar seekBar()
    {
        return (SeekBar)screen.findViewById(R.id.seekbar);
    }

    private void assertPlaying(String title)
    {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getTrackTitle());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void tapPlaysTrackAndProgressMoves()
    {
        // At 1500 ms the display shows "0:01" because seconds are truncated. The seek bar only
        // needs to reach 1000, since it updates at intervals and can lag the player's position.
        tap(1);
        assertPlaying("Tone C");
        assertEquals("0:03", text(R.id.time_total));
        idle(1500);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar().getProgress() >= 1000);
        assertTrue(service.getPosition() >= 1500);
    }

    @Test
    public void pauseBlinksAndPlayResumes()
    {
        tap(0);
        idle(1200);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        int position = service.getPosition();
        // While paused, the current time blinks: hidden 500 ms after the pause and shown again
        // after another 500, with the position frozen throughout.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(position, service.getPosition());
        click(R.id.play);
        assertPlaying("Tone A");
        assertTrue(service.getPosition() >= position);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void nextAndPrevFollowShuffleAndRepeat()
    {
        // With repeat off, prev on the first track stays there. Two repeat clicks reach
        // ALL_TRACKS, after which prev wraps from A to E and next wraps from E back to A. With
        // shuffle, next follows shuffleOrder from the current track's place, wrapping by the
        // playlist's 3 entries.
        tap(0);
        click(R.id.next);
        assertPlaying("Tone C");
        click(R.id.prev);
        assertPlaying("Tone A");
        click(R.id.prev);
        assertPlaying("Tone A");
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.prev);
        assertPlaying("Tone E");
        click(R.id.next);
        assertPlaying("Tone A");
        click(R.id.indicator_shuffle);
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        int position = playlist.shuffleOrder.indexOf(0);
        click(R.id.next);
        assertEquals(playlist.shuffleOrder.get((position + 1) % 3).intValue(), playlist.currentIndex());
        assertPlaying(playlist.currentItem().title);
    }

    @Test
    public void trackEndFollowsRepeatMode()
    {
        // With repeat off, the end of A plays C, and the end of E stops playback. One repeat click
        // gives one-track repeat: forcing completion at 2000 ms restarts C from near 0. A second
        // click gives all-track repeat, so the end of E wraps to A.
        tap(0);
        idle(3100);
        assertPlaying("Tone C");
        tap(2);
        idle(3100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        click(R.id.indicator_repeat);
        tap(1);
        idle(2000);
        player.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying("Tone C");
        assertTrue(service.getPosition() < 1000);
        click(R.id.indicator_repeat);
        tap(2);
        idle(3100);
        assertPlaying("Tone A");
    }

    @Test
    public void seekBarDragMovesPosition()
    {
        tap(0);
        SeekBar seekBar = seekBar();
        // Simulates a user drag (fromUser true) to 2000 ms, which should update the label and seek
        // the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(service.getPosition() >= 2000);
    }

    @Test
    public void stopResetsControls()
    {
        tap(0);
        idle(1500);
        stop();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Stopping clears the title and resets both the time label and the seek bar to zero.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
    }

    @Test
    public void foregroundWhilePlaying()
    {
        tap(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's tap opens the screen with a fromNotification flag; the notification
        // stays attached while playing and is detached once stopped.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio436533.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        stop();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    @Test
    public void unplayableTrackShowsError()
    {
        // Row 1 is replaced by an asset that does not exist, so tapping it stops with an error
        // title. A later player error on Tone A also shows an error and drops the foreground
        // notification.
        service.getPlaylist().items.set(1, new AudioItem("missing.wav", "Gone", "", AudioItem.Source.ASSET));
        tap(1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Gone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        tap(0);
        player.invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to play Tone A", text(R.id.track_title));
        assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
    }

    private Playlist copy(String key)
    {
        // Builds the screen's playlist under the given storage key, owned by the screen class, to
        // stand in for one the manager has loaded or expanded.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
        expander.storageKey = key;
        expander.ownerClassName = Audio436533.class.getName();
        return expander.build();
    }

    @Test
    public void managerNotificationsFollowService()
    {
        // While index 1 plays, a loaded playlist with the service's key picks up index 1 and the
        // Playing state; one with another key stays at -1. An expanded playlist with the same key
        // leaves the service's playlist alone while playing. Once stopped, another key still
        // leaves it, but the same key clears it to null.
        String key = service.getPlaylist().storageKey;
        tap(1);
        Playlist loaded = copy(key), other = copy("other");
        AudioService.notifyPlaylistLoaded(loaded);
        AudioService.notifyPlaylistLoaded(other);
        assertEquals(1, loaded.currentIndex());
        assertEquals(AudioService.State.Playing, loaded.playerState);
        assertEquals(-1, other.currentIndex());
        AudioService.notifyPlaylistExpanded(copy(key));
        assertNotNull(service.getPlaylist());
        stop();
        AudioService.notifyPlaylistExpanded(other);
        assertNotNull(service.getPlaylist());
        AudioService.notifyPlaylistExpanded(copy(key));
        assertNull(service.getPlaylist());
    }
}
