/*
 * Runs a playlist screen that lists audio tracks and controls playback through a bound
 * AudioService and a bound AudioCacheService. onCreate builds the Playlist straight from
 * string-array resources, or, when a saved playlist exists, asks Audio436533_PlaylistManager to
 * load it. The manager answers with local broadcasts, and PlaylistManagerReceiver turns them into
 * the playlist field, the list adapter and the service's playlist. onStart binds both services and
 * registers three receivers, and onStop unbinds them, unregisters the receivers and saves the
 * playlist, so service and broadcast state only holds between those two calls. Buttons and menus
 * act by sending intents to the services, while AudioServiceReceiver keeps the seek bar, title and
 * play/pause buttons in step with the service's broadcasts.
 */
package com.velleto.songsofadele;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio436533 extends AndromoActivity
                        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
                        PlaylistAdapter.TrackMenuListener
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. A value is only
     * restored if both sides use the same key, so renaming one side silently loses that field
     * after recreation.
     */
    private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_INSTANCE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

    /**
     * Preference keys. The shuffle and repeat keys live in the named file from getPrefs. The list
     * index, player state and current track live in the activity's own getPreferences file.
     * Reading a key from the wrong file just yields the default.
     */
    private static final String SAVED_PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SAVED_PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String SAVED_PREFS_LIST_INDEX = "listIndex";
    private static final String SAVED_PREFS_PLAYER_STATE = "playerState";
    private static final String SAVED_PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Playlist file name the manager loads from, saves to and expands into. It also names the file
     * for the load intent nested in download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio436533_playlist.json";

    /**
     * Managed dialog ids for showDialog. DIALOG_GETTING_TRACK_INFO shows a spinner, and its
     * onPrepareDialog starts the metadata lookup, which ends by replacing it with
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. The ringtone, notification and alarm values are also used as
     * permission request codes, so onRequestPermissionsResult can tell which sound type the grant
     * was for.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * More group ids that onContextItemSelected acts on: download, cancel download, delete, play,
     * pause, stop and reset progress. In each case the track index is taken from the menu item's
     * id.
     */
    private static final int DOWNLOAD_AND_PLAY_FROM_CONTEXT_MENU = 11;
    private static final int DOWNLOAD_ONLY_FROM_CONTEXT_MENU = 12;
    private static final int CANCEL_DOWNLOAD_FROM_CONTEXT_MENU = 13;
    private static final int PLAY_FROM_CONTEXT_MENU = 14;
    private static final int PLAY_SELECTED_FROM_CONTEXT_MENU = 15;
    private static final int PAUSE_FROM_CONTEXT_MENU = 16;
    private static final int STOP_FROM_CONTEXT_MENU = 17;
    private static final int INITIALIZE_FROM_CONTEXT_MENU = 18;
    private static final int DELETE_FROM_CONTEXT_MENU = 19;

    /**
     * The running track-info lookup. It is kept so that cancelling the spinner or destroying the
     * activity can cancel it, and it is null when no lookup runs.
     */
    MetadataTask metadataTask;
    /**
     * Vertical scroll of the track-info dialog. It is saved across recreation and applied again in
     * onPrepareDialog; loadTrackInfo resets it to 0 for a fresh dialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, and if it is non-null when
     * onCreate restores state, the spinner dialog counts as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Texts shown in the track-info dialog, filled by loadTrackInfo. A null or empty field hides
     * its heading, line and text in onPrepareDialog.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * URL whose metadata lookup last failed. It is written from metadata-task callbacks, hence
     * volatile, and isNewUrl uses it to skip a second live-stream lookup of the same URL.
     */
    volatile String lastBadUrl;

    /**
     * Starting value of every feature flag below. Each of the four track flags gates both its
     * entry in buildTrackMenu and its handling in onContextItemSelected.
     */
    private static boolean defaultEnabled = true;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;

    private boolean shareEnabled = defaultEnabled;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar with an
     * icon or removed from the menu.
     */
    private boolean shareMenuEnabled = defaultEnabled;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist the list shows. onServiceConnected may replace it with the service's own
     * instance when the two are isSameAs, after which both sides share one object and its current
     * index.
     */
    private Playlist playlist;
    /**
     * playlistExpandable is true when a saved playlist exists, so the playlist comes from the
     * manager rather than from resources; it is saved across recreation. playFirstTrack asks for
     * track 0 to start once the service is ready. activityRetained is set when the instance is
     * retained for a configuration change and cleared in onPause.
     */
    private boolean playlistExpandable, playFirstTrack, activityRetained;
    /**
     * Index of this class in the activity_000_classes array, or -1 when it is absent. It is
     * computed once in onCreate and passed to AppInfo.getAppName for fallback share text.
     */
    int parentIndex = -1;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    private LocalBroadcastManager localBroadcastManager;
    private Audio436533.AudioServiceReceiver audioServiceReceiver;
    private Audio436533.SetRingtoneReceiver setRingtoneReceiver;
    private Audio436533.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refresh item whose action view serves as the progress indicator. It is null until the
     * options menu is built, and stays null when needRefreshAction removes the item.
     */
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady remembers a start request made before refreshItem existed, and is
     * saved across recreation. needRefreshAction decides whether the refresh item stays in the
     * menu.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * True while the track-info dialog is meant to be showing. OK and cancel clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for the track-info dialog. It is read again by onPrepareDialog and by
     * onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    private PlaylistLoader playlistLoader;

    /**
     * A pending ringtone, notification or alarm request kept across the permission dialogs; -1 in
     * either field means nothing is pending. Every exit path of the permission flow sets both back
     * to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio436533_activity_title); }

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast reused by showToast so that rapid taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * primaryColor tints the play, pause, previous and next buttons and the title and time texts;
     * secondaryColor tints the shuffle and repeat indicators in their off state.
     * applyToolbarColors replaces both from the toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background of the music controls, set when onToolbarSwatchReady receives a swatch other than
     * -1.
     */
    private int swatchColor;

    /**
     * bindingInProgress stops onStart from binding twice while a bind awaits onServiceConnected.
     * onStop clears both flags after unbinding.
     */
    private boolean audioServiceBound = false, bindingInProgress = false;
    /**
     * Taken from the binder in onServiceConnected. It is null before the first connection, kept
     * after onServiceDisconnected and onStop, and dropped in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Audio436533.CacheRefreshTask cacheRefreshTask;
    private boolean cacheServiceBound;

    /**
     * Toggled on each blinker run, so the current-time text alternates between shown and hidden
     * while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Metadata callbacks post through it so that
     * dialog and field updates run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate, or -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is consumed, and set
     * back to -1, by refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio436533_activity_title);

        // Inflates the music-controls layout into the stub. NO_ID keeps the id declared in the
        // inflated layout instead of giving it the stub's inflated id. If inflation returns
        // nothing, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) stub.setVisibility(View.GONE);
        }

        // Every control routes to onClick. Each lookup is null-checked, so a layout without a
        // given button just leaves that control out.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never resize the list itself.
        // The recycler is required: unlike the buttons, it is not null-checked.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The index is looked up only while still -1. For example, if the class name equals the
        // package name plus "." plus the third array entry, parentIndex becomes 2; with no match
        // it stays -1.
        if (parentIndex == -1)
        {
            // position of this activity in the list of parent activity class names
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++)
            {
                if (className.equals(prefix + classNames[i]))
                {
                    index = i;
                    break;
                }
            }
            parentIndex = index;
        }

        boolean dialogRestored = false;
        // Restores dialog state, texts and flags only on recreation. dialogRestored records that
        // either the info dialog or the spinner is coming back, so the playlist is loaded without
        // the one-day age limit below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
            dialogRestored = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_HTML);
            // getParcelable returns null when onSaveInstanceState skipped the key, which it does
            // whenever no lookup was in progress.
            trackInfoItem = savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) dialogRestored = true;
            trackTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
            // setTrackTitle also writes statusText back, so the restored title survives a further
            // recreation.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_START_PROGRESS_ON_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play. The value is only consumed once both the playlist and the
            // service are present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstTrack = false;
        // When the manager is not already busy, this decides where the playlist comes from: the
        // saved file through the manager, or the resource arrays directly.
        if (!Audio436533_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable)
            {
                // A playlist from the manager can be refreshed, so the refresh menu item is kept.
                needRefreshAction = true;
                // While a track-info dialog is being restored, 0 is sent as the maximum age
                // instead of one day.
                loadPlaylist(!showingTrackInfo && !dialogRestored ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Builds the playlist in memory from four parallel string arrays (files, titles,
                // descriptions, types), marked READY, without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio436533/playlist_861690_750743_436533";
                expander.state = Playlist.PlaylistExpander.ExpanderState.READY;
                Resources resources = getResources();
                expander.addTracks(resources.getStringArray(R.array.Audio436533_track_files),
                                   resources.getStringArray(R.array.Audio436533_track_titles),
                                   resources.getStringArray(R.array.Audio436533_track_descriptions),
                                   resources.getStringArray(R.array.Audio436533_track_types));
                expander.expansionMode = Playlist.Expansion.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // On a fresh instance audioService is still null here because binding only starts
                // in onStart. The auto-play part of refreshPlaylistView is therefore left to
                // onServiceConnected.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is still working from an earlier instance. Only a fresh start recomputes
            // the flags, since after recreation the restored values already hold.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio436533_PlaylistManager.isExpanding(this))
            {
                // If the menu is not built yet, this only sets startProgressWhenReady, and
                // onCreateOptionsMenu starts the spinner later.
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take the primary color from the toolbar theme.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int toolbarColor)
    {
        // -1 means no explicit color: the primary color comes from the toolbar theme. If no
        // toolbar theme resolves, the previous primaryColor is kept.
        if (toolbarColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeId));
            }
        }
        else
        {
            primaryColor = toolbarColor;
        }
        // The secondary color starts equal to the primary color, and is replaced only when a
        // toolbar theme exists, derived from that theme and the primary color.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarThemeId), primaryColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackInfo = findViewById(R.id.track_title);
        if (trackInfo != null) trackInfo.setTextColor(primaryColor);
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(primaryColor);
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        // A swatch of -1 leaves the controls' background unchanged, but the toolbar colors are
        // applied again either way.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.swatchColor);
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on every start so that a changed preference takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and creates the service if needed. The rest of the setup
        // runs in onServiceConnected, which sets audioServiceBound.
        if (!audioServiceBound && !bindingInProgress)
        {
            bindingInProgress = true;
            Intent intent = new Intent("com.velleto.songsofadele.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velleto.songsofadele.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Binds the cache service. cacheServiceConnection then switches the service to the shared
        // cache file.
        if (!cacheServiceBound)
        {
            Intent intent = new Intent("com.velleto.songsofadele.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so there is at most one registration per start.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velleto.songsofadele.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velleto.songsofadele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velleto.songsofadele.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velleto.songsofadele.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velleto.songsofadele.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio436533.AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velleto.songsofadele.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velleto.songsofadele.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio436533.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio436533.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Draws the controls from the audioService reference currently held. On the first start
        // that is null, so the idle state shows until onServiceConnected refreshes.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only a playlist from the manager needs work here. EXPANDED runs the expansion again,
        // SAVED reloads with a one-day maximum age, and any other status leaves things alone.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistManagerStatus status = Audio436533_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Persists the list scroll position and the current track, since the process may be
        // stopped after onPause.
        savePosition();
        activityRetained = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Writes the playlist back through the manager, unless the manager is already saving or
        // expanding and will write it itself.
        if (playlistExpandable && !Audio436533_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding resets both bind flags so that the next onStart binds again. The audioService
        // reference itself is kept until onDestroy.
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops the cached views so that the next refreshPlaybackUi and setTrackTitle look them up
        // again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any metadata lookup still running and drops the item, so no dialog is produced
        // for a destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being carried over a configuration change; onPause clears
        // the mark again.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only while a lookup is in progress, so on restore a null item means no spinner
        // needs to come back.
        if (trackInfoItem != null) outState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(SAVED_INSTANCE_LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is stored only while the info dialog is showing with its view
        // inflated; otherwise onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackYear);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(SAVED_INSTANCE_START_PROGRESS_ON_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // Asks the manager service to rebuild the playlist from the resource arrays.
        Intent intent = new Intent("com.velleto.songsofadele.Audio436533.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio436533_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio436533/playlist_861690_750743_436533";
        expander.expansionMode = Playlist.Expansion.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The track-less expander is passed through the manager's static holder before the service
        // starts, and the array ids and file name travel as extras. This order matters: the
        // service must find the expander when it handles EXPAND.
        Audio436533_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velleto.songsofadele.PlaylistManager.extra.FILES_RES_ID", R.array.Audio436533_track_files);
        intent.putExtra("com.velleto.songsofadele.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio436533_track_titles);
        intent.putExtra("com.velleto.songsofadele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio436533_track_descriptions);
        intent.putExtra("com.velleto.songsofadele.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio436533_track_types);
        intent.putExtra("com.velleto.songsofadele.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILENAME. The result comes
        // back as PLAYLIST_EXPANDED, and the receiver stops the spinner started below.
        intent.putExtra("com.velleto.songsofadele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;

        // The adapter is created once; later calls hand the new playlist to the existing adapter
        // so the list keeps its place.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the first fully visible row that savePosition stored, or row 0 when nothing
            // was stored.
            int listIndex = prefs.getInt(SAVED_PREFS_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service. An explicit autoPlayTrack wins over
        // playFirstTrack.
        if (playlist != null && audioService != null)
        {

            if (autoPlayTrack >= 0)
            {

                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                // Starts only if the service is active, or if it is paused on a different
                // playlist. A pause on this same playlist is left alone. Either way autoPlayTrack
                // is consumed: for example, with the service paused on this playlist and
                // autoPlayTrack 3, nothing plays and the value becomes -1.
                if (audioService.isActive() || (audioService.isPaused() && !playlistIsSame))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstTrack)
            {
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !playlistIsSame))
                {

                    playTrack(0);
                }
            }

            playFirstTrack = false;
        }
    }

    @Override
    public final void onTrackClick(int clickedIndex)
    {
        // A negative index comes from a click that maps to no row and is ignored.
        if (clickedIndex < 0) return;
        playTrack(clickedIndex);
    }

    private void playTrack(int index)
    {
        // Moves the local current index first, so the list marks the new row even when the service
        // is not bound yet.
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter's playlist, which is the list the user clicked on.
        // If there is no adapter, playlist or item, nothing more happens.
        AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (audioItem == null) return;

        if (audioService != null)
        {
            // Hands the service this playlist and sends PLAY with the chosen index. Clearing
            // titleView makes the next title update look up the view again.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velleto.songsofadele.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // If the binding was lost, the same play intent is used to bind again, and
            // onServiceConnected redraws. Otherwise the controls are redrawn at once.
            if (!audioServiceBound)
            {
                bindingInProgress = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Named preferences file holding the shuffle and repeat choices, separate from the
        // activity's own getPreferences file.
        return getSharedPreferences("com.velleto.songsofadele.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Applies the mode to the service and to the local playlist, which may be two different
        // objects, then updates the icon and stores the choice. commit writes synchronously, so
        // the next getRepeatMode reads the new value.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SAVED_PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            // Turning shuffle on reshuffles the local playlist and creates its new shuffleOrder.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist takes a copy of the local shuffle order when the sizes match,
            // or when the service's playlist is empty, so both step through the same order. For
            // example, with a 12-entry local order and 12 service items the order is copied; with
            // 10 service items the service shuffles on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean restoredShuffleOrder = false;
                if (playlist != null && playlist.shuffleOrder != null)
                {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())
                    {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        restoredShuffleOrder = true;
                    }
                }
                if (!restoredShuffleOrder) servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SAVED_PREFS_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        // valueOf throws on a stored name that is not a constant and never returns null. The
        // fallback chain below (local playlist, then service, then OFF) therefore runs only when
        // getPrefs returns null.
        if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(SAVED_PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        // Same scheme as getRepeatMode: the stored name defaults to SEQUENTIAL, and the fallbacks
        // apply only without a preferences file.
        if (prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SAVED_PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // Saves the first fully visible row; NO_POSITION, for an empty or unlaid list, becomes
            // 0. For example, if row 7 is the first fully shown row, 7 is stored and
            // refreshPlaylistView scrolls back to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(SAVED_PREFS_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        // The player state and current track are stored only when a playlist
                        // exists; the list index is stored regardless.
                        editor.putString(SAVED_PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_PREFS_CURRENT_TRACK, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action either shows as an always-visible toolbar icon or is removed from the
        // menu altogether.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for a playlist the manager can expand. A spinner requested
        // before the menu existed starts now that refreshItem is set.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Checks the radio entry that matches the stored shuffle mode: SEQUENTIAL checks
                // off, and any other mode checks on.
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Starts from off, so any repeat mode other than ONE_TRACK or ALL_TRACKS checks
                // the off entry.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // When returnVal stays false the item is also passed to the superclass.
        boolean returnVal = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Scrolls to the row the list marks; the toast is for a playlist with no current track.
                if (playlist != null && playlist.currentItem() != null && layoutManager != null)
                {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.refresh:
                // Stores the scroll position first, because the refreshed playlist triggers
                // refreshPlaylistView, which scrolls back to the stored row.
                savePosition();
                expandPlaylist();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.share:
                String message = "";
                // Builds the share text from the service's track: its title, unless it is the
                // no-track placeholder, followed by its URL when the item allows showing it. For
                // example, a titled track with a shown URL gives the listening_to text for the
                // title, a space, then the URL.
                if (audioService != null && audioService.hasTrack())
                {
                    String tracktitle = audioService.getTrackTitle();
                    if (tracktitle != null && tracktitle.length() > 0 && !tracktitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, tracktitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShown())
                    {
                        if (message.length() > 0) message += " ";
                        message += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                {
                    message = buildNowPlayingText(playlist.currentItem());
                }
                // Falls back to naming the app when neither source gave any text.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, parentIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes on to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    returnVal = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    returnVal = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    returnVal = false;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle changes apply even without a playlist and still pass the item on to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                returnVal = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                returnVal = false;
                break;

            default:
                returnVal = false;
                break;
        }
        return returnVal || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist()
    {
        // True only while the service is playing or holding this same playlist. Most playback UI
        // updates are skipped otherwise, so controls stay idle when another playlist plays.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void buildTrackMenu(ContextMenu menu, int index)
    {
        // An invalid index adds no items at all. Every item's id is the track index, which
        // onContextItemSelected reads back with getItemId.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on a device that can make calls; the other sound entries
        // do not depend on this.
        if (ringtoneEnabled && isPhoneCapable())
        {
            menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        // An id of -1 carries no track, so the item goes to the superclass.
        if (trackIndex == -1) return super.onContextItemSelected(item);
        Intent intent = null;
        switch (item.getGroupId())
        {
            case GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // If system settings can already be written, the flow goes straight to the
                    // storage permission. Otherwise the user is first sent to the write-settings
                    // screen, and onActivityResult continues from there.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(GROUP_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_RINGTONE, trackIndex);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(GROUP_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(GROUP_ALARM, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_ALARM, trackIndex);
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled)
                {
                    // Shares a description of the chosen track through any app that accepts plain
                    // text; a missing playlist or item shows a toast instead.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, parentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;

            case GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream();
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // spinner reads trackInfoItem to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_FROM_CONTEXT_MENU:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    // Downloading needs an item with a source that is not a live stream; otherwise
                    // the choice does nothing.
                    if (audioItem == null || !audioItem.hasSource() || audioItem.source.isLiveStream()) break;
                    // Every call takes a fresh request code. PendingIntents that differ only in
                    // extras would otherwise match an existing one and reuse its old extras.
                    int requestCode = RequestCodes.nextCode();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.velleto.songsofadele.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.velleto.songsofadele.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.velleto.songsofadele.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) playIntent.putExtra("com.velleto.songsofadele.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.velleto.songsofadele.extra.PLAYLIST_MANAGER_PREFIX", Audio436533_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.velleto.songsofadele.extra.TITLE", title);
                    }
                    // A nested pending intent runs the manager's load of PLAYLIST_FILENAME and
                    // travels inside the play intent. It gets its own request code as well.
                    Intent playlistLoadIntent = Audio436533_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.velleto.songsofadele.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextCode(), playlistLoadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null)
                    {
                        // The bound cache service is called directly; without a binding, the same
                        // request goes out as a DOWNLOAD intent with the play intent as its
                        // autoplay intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                        }
                        else
                        {
                            intent = new Intent("com.velleto.songsofadele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velleto.songsofadele.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.velleto.songsofadele.extra.AUTOPLAY", true);
                            intent.putExtra("com.velleto.songsofadele.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case DOWNLOAD_ONLY_FROM_CONTEXT_MENU:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.hasSource() || audioItem.source.isLiveStream()) break;
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(audioItem.url);
                    }
                    else
                    {
                        intent = new Intent("com.velleto.songsofadele.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velleto.songsofadele.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.velleto.songsofadele.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case CANCEL_DOWNLOAD_FROM_CONTEXT_MENU:
                // Cancelling needs the bound cache service, because the item's state and the
                // current cache file name are read from it.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String url = audioItem.url;
                        if (cacheService.cacheMap != null && url != null && url.length() > 0)
                        {
                            CacheItem.Status state = cacheService.cacheMap.getItem(url).state;
                            // Only a queued or downloading item has anything to cancel. The cancel
                            // intent carries the URL, the current time and the cache file name.
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent("com.velleto.songsofadele.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.velleto.songsofadele.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.velleto.songsofadele.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.velleto.songsofadele.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            case DELETE_FROM_CONTEXT_MENU:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                        else
                        {
                            intent = new Intent("com.velleto.songsofadele.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velleto.songsofadele.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            case PLAY_FROM_CONTEXT_MENU:
                playTrack(trackIndex);
                break;

            case PLAY_SELECTED_FROM_CONTEXT_MENU:
                playTrack(trackIndex);
                break;

            case PAUSE_FROM_CONTEXT_MENU:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is the track it is playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isPlayingItem(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case STOP_FROM_CONTEXT_MENU:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isPlayingItem(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case INITIALIZE_FROM_CONTEXT_MENU:
                if (audioService != null && playlist != null)
                {
                    // Resets a track's saved progress to 0. For the track the service is playing,
                    // it also seeks to 0. Any other track needs the cache service to store the
                    // reset.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                             playlist.isPlayingItem(trackIndex);
                    boolean isModified = false;
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        isModified = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        isModified = true;
                    }
                    // The list is redrawn only when something was reset, so the rows show the new
                    // progress.
                    if (isModified)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void requestStoragePermission(int groupId, int trackIndex)
    {

        // Stored first, because the permission result may arrive in a later callback that receives
        // only the request code.
        permissionRequestCode = groupId;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            // When the system advises an explanation, the request is made only after the user taps
            // OK, using the stored group id as request code. Cancel or dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(
                                                Audio436533.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else
            {

                // The group id doubles as request code so that onRequestPermissionsResult knows
                // which sound type to set.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, groupId);
            }
        }
        else
        {

            // With storage permission already granted, the track is set at once and the pending
            // request is cleared.
            switch (groupId)
            {
                case GROUP_RINGTONE:
                    setTrackAs(
                            trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_NOTIFICATION:
                    setTrackAs(
                            trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_ALARM:
                    setTrackAs(
                            trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button value.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        Dialog dialog = builder.setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the group id from requestStoragePermission; a grant sets the stored
        // track as that sound type. Other codes go to the superclass, and the pending request is
        // cleared in every case.
        switch (requestCode)
        {
            case GROUP_RINGTONE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case GROUP_NOTIFICATION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GROUP_ALARM:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Stored so that onActivityResult can resume the storage step after the user returns from
        // the settings screen.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Opens the system screen that grants this app permission to
                                // modify system settings. The outcome is checked in
                                // onActivityResult under REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(
                                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velleto.songsofadele"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });

    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before API level 23 there is no runtime write-settings permission, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {

            // The service instance comes from the reference held by ServiceBinder, and may be null
            // if that reference no longer holds it; the null checks below cover that case.
            audioService = (AudioService)((ServiceBinder)service).reference.get();
            audioServiceBound = true;

            // Redraws the controls now that the service is known, and starts blinking if it is
            // paused on this playlist.
            refreshPlaybackUi();
            afterPlaybackRefresh();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {

                // If the service already has a non-empty playlist that is the same as ours, we
                // take its instance, so the list and service share one current index and state. If
                // that playlist is non-empty but different, both sides are left as they are.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {

                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // refreshCacheState returns false, so auto-start is turned off here.
                        audioService.setAutoStart(refreshCacheState());
                        refreshCacheState();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {

                    // The service has no playlist, or an empty one, so it gets ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(refreshCacheState());
                }
                refreshCacheState();

                // Auto-play waits until here because it needs both the playlist and the service.
                // autoPlayTrack is used before playFirstTrack, and both requests are cleared once
                // started.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack)
                {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // Icons are redrawn from the stored preferences, which hold even when the service had
            // its own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {

            audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            cacheServiceBound = true;

            // switch the service over to the shared cache file, saving the one that was open
            AudioCacheService cacheService = audioCacheService;
            String cacheFile = "audio_cache.dat";
            if (cacheFile.length() > 0)
            {
                // When a cache map is loaded for a different file, the open file is saved and
                // unregistered before switching. If no file was open, the switch is made with
                // true. When no map is loaded at all, it switches with false.
                if (cacheService.cacheMap != null)
                {
                    if (!cacheFile.equals(cacheService.currentFilename))
                    {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0)
                        {
                            cacheService.switchCache(cacheFile, true);
                        }
                        else
                        {
                            cacheService.saveCache(cacheService.currentFilename);
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, null);
                            cacheService.switchCache(cacheFile, false);
                        }
                    }
                }
                else
                {
                    cacheService.switchCache(cacheFile, false);
                }
            }

            // merge this activity's own cache file into the shared one
            String mergeFile = "Audio436533_cache.dat";
            // The merge starts only if the activity's file is not marked as not found and is not
            // already the open cache file. MERGE_AND_DELETE asks the loader to fold it into the
            // open cache and remove it.
            if (mergeFile.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, mergeFile)
                    && !mergeFile.equals(cacheService.currentFilename))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.velleto.songsofadele.extra.FILENAME", mergeFile);
                intent.putExtra("com.velleto.songsofadele.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            refreshCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clears the binding flag and the loader reference; audioCacheService itself is not
            // cleared here.
            cacheServiceBound = false;
            playlistLoader = null;
            refreshCacheState();
        }
    };

    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run flips the current-time text between visible and invisible. startBlink and
            // stopBlink schedule and cancel these runs through the blinker's handler.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second while it plays, moving the seek bar and
     * current time. Once playback stops or pauses, it no longer reposts itself.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the label then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The next poll is scheduled only while playing. refreshPlaybackUi restarts
                    // polling on the next Playing state.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                afterPlaybackRefresh();
            }
        }
    };

    private void loadPlaylist(long targetAgeMillis)
    {
        // Asks the manager to load PLAYLIST_FILENAME if it is not older than the given age; 0 is
        // passed while a dialog is being restored. PlaylistManagerReceiver handles the answer:
        // PLAYLIST_LOADED adopts the playlist, and PLAYLIST_NOT_LOADED falls back to
        // expandPlaylist.
        Intent intent = new Intent("com.velleto.songsofadele.Audio436533.PlaylistManager.action.LOAD", null, this, Audio436533_PlaylistManager.class);
        intent.putExtra("com.velleto.songsofadele.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velleto.songsofadele.PlaylistManager.extra.MAX_AGE_MILLISECS", targetAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.velleto.songsofadele.Audio436533.PlaylistManager.action.SAVE", null, this, Audio436533_PlaylistManager.class);
        intent.putExtra("com.velleto.songsofadele.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is passed through the manager's static holder before the SAVE intent
        // starts; the service reads it from there.
        Audio436533_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setControlsVisible(boolean isPlaying)
    {
        // The pause button shows only while the service is playing this very playlist, and the
        // play button shows otherwise, so exactly one of the two is visible.
        boolean isActive = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (isActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Before onCreateOptionsMenu sets refreshItem, the request is only remembered. Expanding
        // the item's action view is what shows progress.
        if (refreshItem == null)
        {
            startProgressWhenReady = true;
            return;
        }
        MenuItemCompat.expandActionView(refreshItem);
        startProgressWhenReady = false;

    }

    private void stopRefreshAnimation()
    {
        // Collapsing also clears any deferred request, so a menu built afterwards does not start
        // the spinner again.
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;

    }

    private void loadTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        // Clears the task references first, since the lookup is done. The dialog swap is posted to
        // the handler because this can be called from a task callback.
        metadataTask = null;
        trackInfoItem = null;
        if (handler == null) return;
        final AudioItem item = audioItem;
        final ShoutcastInfo info = shoutcastInfo;
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // No station info, or the shared empty() instance (compared by identity), gives
                // just the item's title and no station block.
                if (info == null || info == ShoutcastInfo.empty())
                {
                    trackTitle = item.title;
                    trackShoutcast = "";
                }
                else
                {
                    final String lineSeparator = System.getProperty("line.separator");
                    if (info.getStationName().length() > 0)
                    {
                        // A station name goes below the title after a blank line: for a title
                        // "Live" and station "Radio", the dialog title reads "Live", an empty
                        // line, then "Radio".
                        trackTitle = item.title + lineSeparator + lineSeparator + info.getStationName();
                    }
                    else
                    {
                        trackTitle = item.title;
                    }
                    // The station block has one line each for online status, current and limit
                    // listeners, peak listeners, max listeners and bitrate.
                    trackShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerLimit) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitRate);
                }
                // Artist, album and year are emptied so their rows hide; only the title, station
                // info and description can show.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                // A fresh dialog starts at the top, and showingTrackInfo lets onPrepareDialog fill
                // it.
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    private boolean isNewUrl(String url)
    {
        // Null, or the URL whose last lookup failed, is not treated as new. For a live stream this
        // shows the info at once instead of trying the same failing lookup again.
        if (url == null || url.equals(lastBadUrl)) return false;
        return true;
    }

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a title is showing.
     */
    private String statusText;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater layoutInflater = LayoutInflater.from(this);
                    // The view is kept in trackInfoView so onPrepareDialog can fill it on every
                    // show and onSaveInstanceState can read its scroll.
                    trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setTitle(R.string.track_info_dialog_title);
                    final Dialog dialog = dialogBuilder.setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    // OK and cancel both clear the flag, so the dialog is not
                                    // restored after the next recreation.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }).create();
                    return dialog;
                }

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the spinner cancels a running lookup and removes the
                            // dialog, so the next showDialog builds a fresh one.
                            if (metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return progressDialog;
                }

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Filled only while the flag is set and the view exists. Each section below (artist,
            // album, year, station, description) shows its heading, line and text only for a
            // non-empty value.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
                if (trackTitle != null && trackTitle.length() > 0)
                {
                    titleTextView.setText(trackTitle);
                }
                else
                {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted, so that the saved scroll is applied after the dialog content is
                        // laid out and has height to scroll within.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {

            // Starting the lookup here means it runs both on a first showDialog and when the
            // spinner is restored after recreation.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {

                // Live streams are looked up through their station page. If the URL failed last
                // time, the dialog opens at once with empty station info.
                if (item.source.isLiveStream())
                {
                    if (isNewUrl(item.url))
                    {
                        trackInfoItem = item;
                        final UrlMetadataTaskDelegate delegate = new UrlMetadataTaskDelegate()
                        {
                            @Override
                            public final void onError(String description, String url)
                            {
                                // The failing URL is remembered so that isNewUrl skips it next
                                // time; the spinner is removed and no info dialog follows.
                                lastBadUrl = url;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            metadataTask = null;
                                            trackInfoItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onCancelled()
                            {
                                // A cancelled lookup forgets any failed URL, so the next request
                                // tries again.
                                lastBadUrl = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            metadataTask = null;
                                            trackInfoItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onResult(ShoutcastInfo shoutcast)
                            {
                                lastBadUrl = null;
                                // A successful result clears the failed URL and opens the info
                                // dialog with the station details.
                                loadTrackInfo(item, shoutcast);
                            }
                        };
                        HtmlMetadataTask task = new HtmlMetadataTask(delegate);
                        metadataTask = task;
                        task.execute(item.url);
                    }
                    else
                    {
                        loadTrackInfo(item, ShoutcastInfo.empty());
                    }
                }

                else
                {
                    // Files and assets are looked up too, but their result is ignored: the dialog
                    // always opens with empty station info, showing the title and description.
                    trackInfoItem = item;
                    final UrlMetadataTaskDelegate delegate = new UrlMetadataTaskDelegate()
                    {
                        @Override
                        public final void onError(String description, String url)
                        {
                            lastBadUrl = url;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        metadataTask = null;
                                        trackInfoItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onCancelled()
                        {
                            lastBadUrl = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        metadataTask = null;
                                        trackInfoItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onResult(ShoutcastInfo ignored)
                        {
                            lastBadUrl = null;
                            loadTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(delegate);
                        metadataTask = assetTask;
                        try
                        {
                            String url = item.url;
                            // After a recreation the saved playlist may still be loading. Without
                            // its folder the asset cannot be found, and the lookup ends as below.
                            if (playlist == null) throw new IOException("No playlist for " + url);
                            String folder = playlist.folder;
                            // Asset path joins the playlist folder and the item URL. For example,
                            // folder "music" and URL "a.mp3" give "music/a.mp3", while an empty or
                            // null folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            // A missing playlist or asset ends the lookup like a failure:
                            // references are cleared and the spinner is removed without an info
                            // dialog.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        UrlMetadataTask task = new UrlMetadataTask(delegate);
                        metadataTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else
            {
                // Nothing to look up, for example after recreation without a saved item, so the
                // spinner is removed. The removal is posted so that it runs after the current show
                // completes.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // Back from the settings screen: if writing is now allowed and a request is still
            // pending, the flow goes on to the storage permission; otherwise the pending request
            // is dropped.
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A device with no telephony manager is treated as able to make calls; only a reported
        // PHONE_TYPE_NONE rules calls out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackAs(int trackIndex, int ringtoneType)
    {
        // Checks in order: storage mounted, a playlist, a valid item, not a live stream, and, for
        // ringtones only, a device that can make calls. Each failure shows a toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.source.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService gets the item, the playlist folder and the ringtone type; its result
        // broadcasts reach SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velleto.songsofadele.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.velleto.songsofadele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velleto.songsofadele.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String buildNowPlayingText(AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Adds a parenthesised list of whichever of album, artist and year exist, in that
                // order, separated by commas. For example, album "A" and artist "B" with no year
                // give "Song (A, B)"; only a year "Y" gives "Song (Y)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum)
                    {
                        trackTitle += trackAlbum;
                        if (hasArtist)
                        {
                            trackTitle += ", " + trackArtist;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle += trackArtist;
                        if (hasYear)
                        {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                // The URL is appended after a space when the item allows showing it.
                if (item.isUrlShown())
                {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += item.url;
                }
                message = trackTitle;
            }
            else if (item.url != null && item.url.length() > 0)
            {
                message = item.url;
            }
        }
        return getString(R.string.listening_to, message);
    }

    private String getTypeLabel(int type)
    {
        String label;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types used by the sound menu entries are
                // accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return label;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play gives the service this playlist and starts its current index, or 0 when there
            // is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velleto.songsofadele.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.velleto.songsofadele.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {

            // While the service plays this playlist, it moves to the previous track itself.
            // Otherwise only the local current index moves and the list is redrawn, without
            // starting playback.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {

            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Same as previous: the service advances only when it plays this playlist;
                // otherwise the local playlist advances as a manual step and the list is redrawn.
                playlist.advance(Playlist.Advance.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {

            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop drops it; without one, nothing is
        // redrawn.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;
        // Live controls are drawn only when the service holds this playlist; otherwise every
        // control is reset to the idle state below.
        if (audioService != null && isPlayingPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                {
                    // The service's title is written only when no title view is cached yet, or no
                    // real title is showing. This keeps a title set from a broadcast, such as an
                    // error message, in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second poller only while playing; a paused track keeps its
                // last position.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only while the service still holds this
                    // playlist. The time label follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingPlaylist()) audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                    return;
                }

                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                    return;
                }
            });
            // Shows pause or play according to whether the service is playing now.
            setControlsVisible(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setControlsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // The list is redrawn so that rows drop any playing or paused marks.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // Shuffle on tints the icon with the primary color; off, and any other mode, restores
            // the plain icon with the secondary tint.
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain icon with the
            // primary tint. OFF, and any other mode, uses the secondary tint.
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        // Null or empty text shows nothing. The single toast is created on first use and then only
        // has its text replaced.
        if (message == null || message.length() == 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTime(String text)
    {
        // The view is looked up once and then kept; onStop does not clear this one.
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is recorded before the view lookup, so it is saved and restored even when the
        // title view is missing.
        statusText = text;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void stopBlink()
    {
        // Removes the pending blink, marks the blinker stopped and forces the time visible, so
        // stopping during a hidden phase does not leave the time hidden.
        if (blinker != null && currentTimeView != null)
        {
            Blinker currentBlinker = blinker;
            currentBlinker.handler.removeCallbacks(currentBlinker.blinkRunnable);
            currentBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            Blinker currentBlinker = blinker;
            // The running flag keeps repeated calls from scheduling more than one blink chain; the
            // first flip comes after the blinker's interval.
            if (!currentBlinker.running)
            {
                currentBlinker.handler.postDelayed(currentBlinker.blinkRunnable, currentBlinker.interval);
                currentBlinker.running = true;
            }
        }
    }

    private boolean cachedFileExists(String path)
    {
        // A cached file counts as present only if the cache service is bound and the path it
        // resolves to exists on disk.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the audio service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean same = true;
                // The local playlist and the service's playlist are equal when they are one object
                // or match field by field. instanceof is false for null, so a missing local
                // playlist counts as different.
                if (current != servicePlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.storageKey, current.storageKey)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.expansionMode, current.expansionMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.status, current.status)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }
                if (!same)
                {
                    // If the playlists differ and the service's playlist is not the same as the
                    // new one, the service is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The service's index is kept only if it still points at the item the service
                    // is on. Otherwise that item is searched for in the new playlist, first with
                    // equals and then by URL.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            String url = currentItem.url;
                            if (index == -1 && newPlaylist.items != null && url != null)
                            {
                                // fall back to a case-insensitive match on the url
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    // For example, if the service is on "A.MP3" and the new
                                    // playlist holds "a.mp3" at position 4, the index becomes 4.
                                    if (url.equalsIgnoreCase(newPlaylist.items.get(i).url))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state; then the service is
                // given the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean beforePlaybackRefresh()
    {
        return true;
    }

    private boolean afterPlaybackRefresh()
    {
        return false;
    }

    private boolean beforeNowPlayingUpdate()
    {
        return true;
    }

    private boolean refreshCacheState()
    {
        return false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another playlist's
            // playback never changes these controls.
            if (!isPlayingPlaylist()) return;

            else if ("com.velleto.songsofadele.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.velleto.songsofadele.extra.STATE");
                // valueOf throws on a state name the enum does not have.
                switch (AudioService.State.valueOf(state))
                {
                    // Preparing shows the new title, switches to pause, stops blinking and resets
                    // the position to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        setControlsVisible(true);
                        stopBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:

                        beforePlaybackRefresh();
                        refreshPlaybackUi();

                        setControlsVisible(true);
                        stopBlink();

                        break;

                    case Paused:

                        // Paused shows play and starts blinking the current time.
                        setControlsVisible(false);
                        startBlink();

                        break;

                    case Stopped:

                        // Stopped resets the bar and time, shows play, and blanks the title unless
                        // it already reads no-track.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        setControlsVisible(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }
                {
                    // The list is redrawn after every state change so that rows show the current
                    // playing mark.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velleto.songsofadele.broadcast.POSITION_CHANGED".equals(action))
            {

                if (seekBar != null)
                {
                    // Moves the bar and label to the position the service reports; 0 is used when
                    // the extra is missing.
                    int pos = intent.getIntExtra("com.velleto.songsofadele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    afterPlaybackRefresh();
                }
            }
            else if ("com.velleto.songsofadele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                beforeNowPlayingUpdate();
                String text = intent.getStringExtra("com.velleto.songsofadele.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While stopped with a real title showing,
                // the title is blanked instead of showing the new text.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.velleto.songsofadele.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.velleto.songsofadele.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title line, where the user sees it.
                String errorMessage = intent.getStringExtra("com.velleto.songsofadele.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshCacheState();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velleto.songsofadele.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.velleto.songsofadele.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist playlistLoaded = null;
                boolean replaceAudioServicePlaylist = true;
                // Decided before the local playlist is replaced: the service takes the loaded
                // playlist only if it exists and either has no playlist or holds one that is the
                // same as the old local one.
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)))
                {
                    replaceAudioServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlistLoaded = Audio436533_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null)
                {
                    // The loaded playlist takes the stored repeat and shuffle choices, then goes
                    // to the service through syncServicePlaylist, is shown in the list and is
                    // saved back through the manager.
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (replaceAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Redraws the controls for the new playlist and restarts blinking if the
                    // service is paused on it.
                    beforePlaybackRefresh();
                    refreshPlaybackUi();
                    afterPlaybackRefresh();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlink();
                    }
                    refreshCacheState();
                }
            }
            else if ("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {

                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }

            else if ("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist playlistExpanded = null;
                boolean replaceAudioServicePlaylist = true;
                // Same rule as for a loaded playlist: the decision is made before the local
                // playlist is swapped.
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)))
                {
                    replaceAudioServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlistExpanded = Audio436533_PlaylistManager.getCurrentPlaylist();
                if (playlistExpanded != null)
                {
                    // The expanded playlist takes the stored modes and is handed to the service
                    // and the list. The manager was asked to save it while expanding, so it is not
                    // saved here.
                    playlist = playlistExpanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replaceAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshCacheState();
                }
                // The spinner stops whether or not a playlist was returned.
                stopRefreshAnimation();
            }
            else if ("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCodeString = intent.getStringExtra("com.velleto.songsofadele.PlaylistManager.extra.STATUS");
                if (statusCodeString != null)
                {
                    // valueOf throws on an unknown status name. Only an expansion error needs
                    // handling: it stops the spinner started by expandPlaylist.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusCodeString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Everything is read through this field, which must be set before execute.
         */
        Audio436533 activity;

        @Override
        protected final Boolean doInBackground(Object[] args)
        {
            boolean updated = false;
            // Reconciles each track's cache entry with the files on disk and the service's state,
            // and reports whether anything changed.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // Storage mounted read-only counts as available here, because files only need to
                // be readable.
                boolean externalStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean allowDownloads = NetworkStatus.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean audioServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, an empty item stands in for its
                    // current item.
                    AudioItem currentItem = audioServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.url;
                            // The service's current item is matched by normalised URL, ignoring
                            // case.
                            boolean servicePlaylistSameItem = currentItem != null && audioItem.url != null && currentItem.url != null &&
                                    AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An entry stored externally becomes unplayable when storage is
                                // gone or its file is missing. A downloaded internal entry becomes
                                // playable if its file exists, and is reset to NONE otherwise.
                                if (cacheItem.external)
                                {
                                    if (!(externalStorage && activity.cachedFileExists(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setPlayable(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                                {
                                    if (externalStorage && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setPlayable(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.Status itemState = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the item has a non-live source. An entry marked playing or
                                // streaming that is no longer the service's current item goes back
                                // to STOPPED.
                                if (allowDownloads && itemState == CacheItem.Status.QUEUED)
                                {
                                    if ((audioItem.hasSource() && !audioItem.source.isLiveStream()))
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                }
                                else if ((itemState == CacheItem.Status.PLAYING || itemState == CacheItem.Status.STREAMING) &&
                                        (!audioServicePlaylist || !servicePlaylistSameItem))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (audioServicePlaylist && servicePlaylistSameItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the disk checks run: a file found leaves the entry
                    // as it is, and a missing one updates it.
                    int n = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.url;
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.external)
                                {
                                    if (externalStorage && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setPlayable(url, false);
                                }
                                else
                                {
                                    // Internal entries that are not DOWNLOADED are skipped, since
                                    // there is no file to check.
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (externalStorage && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setPlayable(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {}
    }
}
