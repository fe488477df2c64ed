/*
 * Robolectric tests that drive the playlist screen as a user would and check both the screen and
 * AudioService. Each test binds the services in setUp, launches the screen through open and clears
 * its started services. A screen action starts a service intent, which sent takes and run delivers
 * by hand to the bound service before idling the main looper and laying out again. Rows are found
 * through the RecyclerView's layout manager, so a row that is off screen reads as null. tearDown
 * clears the static current playlist so that no test sees another's list.
 */
package com.velleto.songsofadele;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio436533Test
{
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio436533> controller;
    private Audio436533 a;

    @Before
    public void setUp()
    {
        // Every media source reports a 125000 ms duration, so tests can check a "2:05" total and a
        // seek bar maximum of 125000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        service = StartScreen.bindAudioService();
        StartScreen.bindCacheService();
    }

    @After
    public void tearDown()
    {
        // The current playlist is static, so it is reset here to keep one test's list out of the
        // next.
        Audio436533_PlaylistManager.setCurrentPlaylist(null);
    }

    private void open()
    {
        controller = StartScreen.launch();
        a = controller.get();
        // Services started while launching are cleared, so sent only returns what a later action
        // started.
        shadowOf(app).clearStartedServices();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the most recently started service intent, or null when none was started, and clears
     * the list so the next call sees only newer intents.
     */
    private Intent sent()
    {
        List<Intent> intents = shadowOf(app).getAllStartedServices();
        shadowOf(app).clearStartedServices();
        return intents.isEmpty() ? null : intents.get(intents.size() - 1);
    }

    /** Delivers the intent the screen last started to the bound service. */
    private void run(String action)
    {
        Intent intent = sent();
        assertEquals(action, intent.getAction());
        assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
        // The intent is handed to the service directly, because Robolectric records started
        // services without running them; idling then delivers the service's updates to the screen.
        service.onStartCommand(intent, 0, 1);
        idle();
        StartScreen.layOut(a);
    }

    private View row(int index)
    {
        // Null when the row is not laid out, for example when it is scrolled off screen.
        return ((RecyclerView)a.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(index);
    }

    /**
     * Index of the first laid-out row whose indicator is visible, or -1 when none is; the scan
     * stops at the first missing row, so only rows on screen count.
     */
    private int marked()
    {
        StartScreen.layOut(a);
        for (int i = 0; row(i) != null; i++)
        {
            if (row(i).findViewById(R.id.track_row_indicator).getVisibility() == View.VISIBLE) return i;
        }
        return -1;
    }

    private String text(int id)
    {
        return StartScreen.text(a.getWindow().getDecorView(), id);
    }

    private boolean shown(int id)
    {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id)
    {
        a.findViewById(id).performClick();
    }

    /**
     * Resolves attr in a fresh theme built from style alone, with 0 when it does not resolve, so
     * expected colours do not depend on the screen's own theme.
     */
    private int color(int style, int attr)
    {
        Resources.Theme theme = a.getResources().newTheme();
        theme.applyStyle(style, true);
        TypedArray values = theme.obtainStyledAttributes(new int[]{ attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    private void assertTint(int textColorAttr, int id)
    {
        // Icons are expected to be tinted with SRC_IN in the toolbar theme's text colour: primary
        // for an active control, secondary for an inactive one.
        ColorFilter expected = new PorterDuffColorFilter(color(R.style.ToolbarTheme, textColorAttr), PorterDuff.Mode.SRC_IN);
        assertEquals(expected, ((ImageView)a.findViewById(id)).getColorFilter());
    }

    private SharedPreferences modes()
    {
        // The preferences file that holds the PLAYLIST_MODE and REPEAT_MODE strings the tests
        // check.
        return a.getSharedPreferences("com.velleto.songsofadele.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist playlist()
    {
        // Reads the adapter's package-private playlist field, which this test can reach because it
        // sits in the same package.
        return ((PlaylistAdapter)((RecyclerView)a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private Playlist otherPlaylist()
    {
        // Builds a three-track playlist stored under "other", set READY so that addTracks and
        // build can be called straight away.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "other";
        expander.state = Playlist.PlaylistExpander.ExpanderState.READY;
        return expander.addTracks(new String[]{ "x", "y", "z" }, null, null, null).build();
    }

    private void select(Menu menu, int id)
    {
        menu.performIdentifierAction(id, 0);
    }

    private String sharedText()
    {
        // Each call takes the next started activity, which must be a plain-text ACTION_SEND.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses the row and returns the context menu dialog Android shows. */
    private AlertDialog longPress(int index)
    {
        // performLongClick returns true only when the long press was handled, here by showing the
        // context menu, which Robolectric records as an AlertDialog.
        assertTrue(row(index).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < shadowOf(dialog).getAdapter().getCount(); i++)
        {
            // The dialog's adapter holds MenuItems, so the titles come straight from the menu the
            // adapter's listener built.
            titles.add(((MenuItem)shadowOf(dialog).getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void openShowsTracksIdleControlsAndToolbarColors()
    {
        open();
        String[] titles = a.getResources().getStringArray(R.array.Audio436533_track_titles);
        String[] descriptions = a.getResources().getStringArray(R.array.Audio436533_track_descriptions);
        // Every track row must be on screen at once for this count to match the titles.
        assertEquals(titles.length, ((RecyclerView)a.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], StartScreen.text(row(i), R.id.track_row_title));
            assertEquals(descriptions[i], StartScreen.text(row(i), R.id.track_row_description));
        }
        // -1 means no row is marked, because nothing has played yet.
        assertEquals(-1, marked());
        assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertTint(android.R.attr.textColorPrimary, R.id.play);
        assertTint(android.R.attr.textColorSecondary, R.id.indicator_shuffle);
        assertEquals(color(R.style.AppTheme, R.attr.colorPrimary),
                     ((ColorDrawable)a.findViewById(R.id.music_controls).getBackground()).getColor());
        // No DISPLAY_HOME_AS_UP bit, so the toolbar shows no up arrow.
        assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void tapPlaysTrackAndControlsDriveService()
    {
        open();
        row(1).performClick();
        // The row tap starts the play action, which the service only carries out once run delivers
        // it.
        run(service.getPlayAction());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(1, marked());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        SeekBar seekBar = (SeekBar)a.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        // The total is 125000 ms from setUp: 125 s is 2 minutes and 5 seconds.
        assertEquals("2:05", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After 60 s of looper time the progress is just under or at 60000, since progress updates
        // land on ticks that can lag the clock.
        assertTrue(seekBar.getProgress() > 58000 && seekBar.getProgress() <= 60000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));

        // fromUser is true, so the screen treats this as a user seek and moves the service to
        // 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        run(service.getPauseAction());
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        run(service.getPlayAction());
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        run(service.getNextAction());
        assertEquals("Tone E", text(R.id.track_title));
        // Next from row 1 marks row 2.
        assertEquals(2, marked());
        click(R.id.prev);
        run(service.getPreviousAction());
        assertEquals("Tone C", text(R.id.track_title));

        // Once the service holds another playlist, next and prev still move the mark on this
        // screen, but start no service intent, as the final check confirms.
        service.setPlaylist(otherPlaylist());
        click(R.id.next);
        assertEquals(2, marked());
        click(R.id.prev);
        click(R.id.prev);
        // Row 2 and then two steps back reach row 0.
        assertEquals(0, marked());
        assertNull(sent());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu()
    {
        Playlist other = otherPlaylist();
        // The service gets the other playlist before the screen opens, so shuffle must reach that
        // list as well as the screen's.
        service.setPlaylist(other);
        open();
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertTint(android.R.attr.textColorPrimary, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, other.shuffleMode);
        assertEquals(playlist().shuffleOrder, other.shuffleOrder);
        // The screen's playlist carries the same shuffle order as the service's but in its own
        // list object.
        assertNotSame(playlist().shuffleOrder, other.shuffleOrder);

        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // One tap on repeat from the start turns on repeat of the current track, with the
        // repeat-one icon.
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                     shadowOf(((ImageView)a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertTint(android.R.attr.textColorPrimary, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        Menu menu = shadowOf(a).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks reflect the modes just set.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        select(menu, R.id.shuffle_mode_off);
        select(menu, R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertTint(android.R.attr.textColorSecondary, R.id.indicator_shuffle);
        assertEquals(R.drawable.ic_repeat_black_24dp,
                     shadowOf(((ImageView)a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // A tap from ALL_TRACKS turns repeat off.
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertTint(android.R.attr.textColorSecondary, R.id.indicator_repeat);
    }

    @Test
    public void optionsMenuGotoShareAndStop()
    {
        open();
        Menu menu = shadowOf(a).getOptionsMenu();
        // No refresh item without a playlist file in the app's files folder; the refresh test
        // creates one.
        assertNull(menu.findItem(R.id.refresh));
        select(menu, R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        select(menu, R.id.share);
        // With no current track, sharing falls back to a text naming the app.
        assertEquals(a.getString(R.string.listening_to, a.getString(R.string.app_name)), sharedText());

        row(0).performClick();
        run(service.getPlayAction());
        select(menu, R.id.share);
        assertEquals("Listening to Tone A", sharedText());
        select(menu, R.id.stop);
        run(service.getStopAction());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void gotoCurrentTrackBringsItsOffScreenRowIntoView()
    {
        open();
        RecyclerView recycler = (RecyclerView)a.findViewById(R.id.recycler);
        row(2).performClick();
        run(service.getPlayAction());
        assertEquals(2, marked());
        // The screen shrinks so that the list shows one row, and the list goes back to the top.
        int height = 1920 - recycler.getHeight() + row(0).getHeight();
        recycler.scrollToPosition(0);
        StartScreen.layOut(a, height);
        // Row 2 is off screen before goto_current_track.
        assertNull(row(2));
        select(shadowOf(a).getOptionsMenu(), R.id.goto_current_track);
        StartScreen.layOut(a, height);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.track_row_indicator).getVisibility());
        // The row comes into view without any toast, unlike the no-current-track case.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void refreshOnExpandablePlaylistShowsSpinnerAndExpands() throws Exception
    {
        // An empty playlist file in the files folder makes refresh appear in the menu.
        assertTrue(app.getFileStreamPath("Audio436533_playlist.json").createNewFile());
        open();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        select(shadowOf(a).getOptionsMenu(), R.id.refresh);
        // The expanded action view is the spinner shown while the playlist expands.
        assertTrue(refresh.isActionViewExpanded());
        Intent intent = sent();
        assertEquals("com.velleto.songsofadele.Audio436533.PlaylistManager.action.EXPAND", intent.getAction());
        assertEquals(Audio436533_PlaylistManager.class.getName(), intent.getComponent().getClassName());
        // The manager's intent is handled by hand, because Robolectric only records started
        // services.
        Robolectric.buildService(Audio436533_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        idle();
        assertFalse(refresh.isActionViewExpanded());
        StartScreen.layOut(a);
        assertEquals("Tone E", StartScreen.text(row(2), R.id.track_row_title));
    }

    @Test
    public void longPressOffersTrackMenuAndSharesTrack()
    {
        open();
        AlertDialog dialog = longPress(1);
        assertEquals("Tone C", shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                     items(dialog));
        dialog.dismiss();
        // With no phone type, the menu leaves out "Set as ringtone".
        shadowOf((TelephonyManager)a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        dialog = longPress(1);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), items(dialog));
        // Index 3 of the four remaining items is Share.
        shadowOf(dialog).clickOnItem(3);
        idle();
        assertEquals("Listening to Tone C", sharedText());
    }

    @Test
    public void leavingStoresStateAndRecreationKeepsTitleLine()
    {
        open();
        row(1).performClick();
        run(service.getPlayAction());
        controller.pause();
        SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);
        // Pausing stores list 0, the "Playing" state and track 1 in the screen's own preferences.
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        controller.resume();
        // The recreated screen must restore title, mark and pause button from what pause stored.
        a = controller.recreate().get();
        idle();
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(1, marked());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void timeFormatRules()
    {
        // 65999 ms truncates to 65 s, giving 1:05; 3725000 ms is 3725 s, or 1 h 2 min 5 s.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }
}
