/*
 * Plays the tracks of a Playlist on one MediaPlayer at a time. Start intents carry the play,
 * pause, stop, next and previous actions; playTrackAt releases the old player, sets up a new one
 * and prepares it asynchronously, and onPrepared starts it. The state field changes only in
 * setState, which mirrors it into the playlist and broadcasts it. Completion and errors lead back
 * to playTrackAt or to stop, and the static instance lets playlist code on other threads reach the
 * running service.
 */
package com.velleto.songsofadele;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist on a MediaPlayer. Driven by action intents, it reports its state,
 * track and errors through local broadcasts and runs in the foreground while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
                        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is also the starting state.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.velleto.songsofadele.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.velleto.songsofadele.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.velleto.songsofadele.audio.action.STOP";
    private static final String ACTION_NEXT = "com.velleto.songsofadele.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.velleto.songsofadele.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.velleto.songsofadele.extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running instance, for the playlist manager's worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Read only by setPlaylist, which starts this track when auto-start is on.
     */
    public int startIndex;
    private boolean autoStart;
    /**
     * Volatile because notifyPlaylistLoaded and notifyPlaylistExpanded read it, and the latter
     * clears it, from another thread.
     */
    private volatile Playlist playlist;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and the next releasePlayer; getPosition, getDuration and seekTo
     * check it because an unprepared player can't report a position or seek.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private volatile State state = State.Stopped;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared before the player is released, so the static notify methods stop reaching this
        // service first.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (ACTION_PAUSE.equals(action))
        {
            // During Preparing the player hasn't started, so a pause there is ignored.
            if (state == State.Playing)
            {
                mediaPlayer.pause();
                setState(State.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action))
        {
            // A user skip passes Advance.MANUAL, while onCompletion passes TRACK_END.
            if (playlist != null) playTrackAt(playlist.advance(Playlist.Advance.MANUAL));
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null) playTrackAt(playlist.previous());
        }
        // START_NOT_STICKY: a service killed by the system is not restarted until a new command
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Callers build control intents with these strings so they match the checks in onStartCommand.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * With auto-start on, the playlist's track startIndex starts playing.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (autoStart && playlist != null) playTrackAt(startIndex);
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // With no playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isActive()
    {
        // Preparing counts as active as well as Playing.
        return state == State.Playing || state == State.Preparing;
    }

    /**
     * True for a live stream or an http(s) url.
     */
    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset() && (currentItem.source.isLiveStream() ||
                (currentItem.url != null && currentItem.url.regionMatches(true, 0, "http", 0, 4)));
    }

    public boolean hasTrack()
    {
        return state != State.Stopped && currentItem != null;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getTrackTitle()
    {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public int getPosition()
    {
        // -1 while nothing is prepared, for example during Preparing or after stop.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (prepared)
        {
            mediaPlayer.seekTo(position);
            Intent intent = newBroadcast("com.velleto.songsofadele.broadcast.POSITION_CHANGED");
            intent.putExtra("com.velleto.songsofadele.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /**
     * A loaded copy of the service's playlist takes over its current index and player state.
     */
    public static void notifyPlaylistLoaded(Playlist loaded)
    {
        // Reads instance once into a local, so a concurrent onDestroy can't null it between the
        // check and the use.
        AudioService service = instance;
        if (service == null) return;
        Playlist current = service.playlist;
        // isSameAs rather than identity, since the loaded copy is a different object for the same
        // playlist.
        if (current != null && current.isSameAs(loaded))
        {
            loaded.setCurrentIndex(current.currentIndex());
            loaded.playerState = service.state;
        }
    }

    /**
     * A stopped service drops the old playlist, so the screen hands it the expanded one.
     */
    public static void notifyPlaylistExpanded(Playlist old)
    {
        AudioService service = instance;
        if (service == null) return;
        Playlist current = service.playlist;
        // A service that is playing, paused or preparing keeps the old playlist, so its current
        // track is left alone.
        if (current != null && current.isSameAs(old) && service.state == State.Stopped)
        {
            service.playlist = null;
        }
    }

    /**
     * Resumes the paused track when it is the one asked for. Index -1 means the playlist's current
     * track, or the first without one.
     */
    private void play(int index)
    {
        if (playlist == null) return;
        // Example: with current index 3, play(-1) plays track 3; with current index -1 it plays
        // track 0.
        if (index == -1) index = playlist.currentIndex() != -1 ? playlist.currentIndex() : 0;
        AudioItem item = playlist.getItem(index);
        // equals compares every field, so resuming needs the same title, url, details and source,
        // not just the same url.
        if (state == State.Paused && item != null && item.equals(currentItem))
        {
            mediaPlayer.start();
            setState(State.Playing);
        }
        else
        {
            playTrackAt(index);
        }
    }

    /**
     * Starts preparing the playlist's track at index on a new player. -1 or an index without a
     * track changes nothing.
     */
    private void playTrackAt(int index)
    {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) return;
        // The old player goes first, so two players never exist at once; this also resets
        // prepared.
        releasePlayer();
        // Computed before currentItem is overwritten; replaying an equal item sends no
        // TRACK_CHANGED.
        boolean trackChanged = !item.equals(currentItem);
        currentItem = item;
        playlist.setCurrentIndex(index);
        if (trackChanged) broadcast(newBroadcast("com.velleto.songsofadele.broadcast.TRACK_CHANGED"));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns, hence the finally right after it.
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
                try
                {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    afd.close();
                }
            }
            else
            {
                // A url or live stream goes to the player as an address.
                mediaPlayer.setDataSource(item.url);
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            // A bad source goes to fail before startForeground, so no notification appears for a
            // track that never loaded.
            fail();
            return;
        }
        // Foreground starts once a source is set and lasts until stop; the notification title
        // comes from currentItem, set above.
        startForeground(R.id.audio_playback_notification, buildNotification());
        setState(State.Preparing);
        Intent intent = newBroadcast("com.velleto.songsofadele.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.velleto.songsofadele.extra.NOW_PLAYING_TEXT", item.title);
        broadcast(intent);
        // prepareAsync returns at once; onPrepared or onError follows later.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Set before the Playing broadcast, so receivers that call getPosition or getDuration
        // already get real values.
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    /**
     * Moves on as the playlist's repeat mode says, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Without a playlist next is -1, which stops.
        int next = playlist != null ? playlist.advance(Playlist.Advance.TRACK_END) : -1;
        if (next == -1)
        {
            stop();
        }
        else
        {
            playTrackAt(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops, then reports that the current track can't be played, so the message stays on screen.
     */
    private void fail()
    {
        // The message is built before stop, because stop clears currentItem and the title would
        // fall back to no_track.
        String message = getString(R.string.error_unable_to_play_track, getTrackTitle());
        stop();
        Intent intent = newBroadcast("com.velleto.songsofadele.broadcast.ERROR");
        intent.putExtra("com.velleto.songsofadele.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void stop()
    {
        releasePlayer();
        currentItem = null;
        // Passing true also removes the notification.
        stopForeground(true);
        setState(State.Stopped);
    }

    private void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset even when there was no player, so prepared never stays true without one.
        prepared = false;
    }

    /**
     * The playlist's player state follows the service, so the screen's rows follow it too.
     */
    private void setState(State state)
    {
        this.state = state;
        if (playlist != null) playlist.playerState = state;
        Intent intent = newBroadcast("com.velleto.songsofadele.broadcast.STATE_CHANGED");
        intent.putExtra("com.velleto.songsofadele.extra.STATE", state.name());
        intent.putExtra("com.velleto.songsofadele.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private Notification buildNotification()
    {
        // Channels exist only from Android O; creating a channel that already exists does nothing,
        // so this runs for every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens Audio436533 with fromNotification set.
        Intent intent = new Intent(this, Audio436533.class);
        intent.putExtra("fromNotification", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from Android M, and newer releases require a mutability flag
        // on PendingIntents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
                .build();
    }

    private Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        // Every category of an intent must be in the receiver's filter, so receivers of these
        // broadcasts list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(Intent intent)
    {
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
