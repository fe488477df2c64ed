/*
 * Tracks live in items, and the current track is an index into them, -1 for none. advance and
 * previous step through either 0..size-1 or shuffleOrder, as shuffleMode chooses, and repeatMode
 * decides whether they stop or wrap at the ends. PlaylistExpander.build turns parallel arrays into
 * a new Playlist and copies its settings across. PlaylistLoader.write stores every field as one
 * JSON object; load reads such a file into the loader's json, and the Playlist(loader, context)
 * constructor then rebuilds a playlist from it, so load must finish first.
 */
package com.velleto.songsofadele;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A list of tracks with the current track, the play order and the repeat and shuffle modes.
 * PlaylistExpander builds one from the track arrays, PlaylistLoader saves and loads one as JSON.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Expansion { AUTOMATIC }

    public enum Advance { MANUAL, TRACK_END }

    /**
     * Shared by every playlist and created only by ensureInitialized, which shuffle calls before
     * using it.
     */
    private static Random random;

    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of 0..size-1, the play order when shuffleMode is SHUFFLE. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public Expansion expansionMode = Expansion.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;
    public PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * build fills id and storageKey from each other when one is missing; isSameAs compares
     * storageKey and ownerClassName only.
     */
    public String id;
    public int baseResId;
    public int specificResourcesId;
    public String playlistFilenamePrefix;
    public String playlistName;
    public boolean tracksLoopedFlag;
    public String storageKey;
    public String ownerClassName;
    /** The asset folder of the asset tracks. */
    public String folder = "audio";

    /**
     * -1 means no current track; setCurrentIndex stores any int, and getItem turns an out-of-range
     * index into null.
     */
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /**
     * The playlist back from what the loader loaded.
     */
    public Playlist(PlaylistLoader loader, Context context)
    {
        // Needs a loader on which load has completed, since json is set only there.
        JSONObject json = loader.json;
        JSONArray array = json.optJSONArray("items");
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                // Missing keys give null strings, and a missing source means URL; a source name
                // that is not an AudioItem.Source constant makes valueOf throw
                // IllegalArgumentException.
                JSONObject o = array.optJSONObject(i);
                AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Source.valueOf(o.optString("source", AudioItem.Source.URL.name())));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
        }
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray order = json.optJSONArray("shuffleOrder");
        // A saved order is taken as written, entry by entry; without one the order is 0..size-1,
        // as build would leave it.
        if (order != null)
        {
            for (int i = 0; i < order.length(); i++) shuffleOrder.add(order.optInt(i));
        }
        else
        {
            shuffleOrder = sequence(items.size());
        }
        // Same rule as for source: a missing key gives the default constant, and an unknown name
        // throws IllegalArgumentException.
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        expansionMode = Expansion.valueOf(json.optString("expansionMode", Expansion.AUTOMATIC.name()));
        id = json.optString("id", null);
        baseResId = json.optInt("baseResId");
        specificResourcesId = json.optInt("specificResourcesId");
        playlistFilenamePrefix = json.optString("playlistFilenamePrefix", null);
        playlistName = json.optString("playlistName", null);
        tracksLoopedFlag = json.optBoolean("tracksLoopedFlag");
        storageKey = json.optString("storageKey", null);
        ownerClassName = json.optString("ownerClassName", null);
        folder = json.optString("folder", null);
    }

    public static void ensureInitialized()
    {
        if (random == null) random = new Random();
    }

    /**
     * Whether the screen has saved a playlist, in the file named after its class.
     */
    public static boolean hasSavedPlaylist(Context screen)
    {
        // getFileStreamPath points into the app's private files folder; for a screen of class
        // MainActivity, MainActivity_playlist.json is checked there.
        return screen.getFileStreamPath(screen.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int currentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem currentItem()
    {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    public int size()
    {
        return items.size();
    }

    public String getUrl(int index)
    {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    /**
     * Each call makes a new random permutation of the current size, e.g. [2, 0, 1] for three
     * tracks. It must be called again after items change size, so that shuffleOrder covers every
     * track.
     */
    public void shuffle()
    {
        ensureInitialized();
        shuffleOrder = sequence(size());
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * Moves to the next track of the play order and returns its index, or returns -1 and stays
     * when there is none.
     */
    public int advance(Advance how)
    {
        List<Integer> order = order();
        if (order.isEmpty()) return -1;
        // A current index missing from the order gives position -1, which the increment below
        // turns into 0, the first track of the order.
        int position = order.indexOf(currentIndex);
        // ONE_TRACK repeats only when a track ends by itself; a MANUAL advance moves on as it
        // would under OFF.
        if (position != -1 && how == Advance.TRACK_END && repeatMode == RepeatMode.ONE_TRACK) return currentIndex;
        position++;
        // Example with order [2, 0, 1]: at index 0 (position 1) the next index is 1. At index 1
        // (position 2) the result is 2 with ALL_TRACKS, and -1 with OFF or with a MANUAL advance
        // under ONE_TRACK.
        if (position >= order.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order and returns its index, or returns -1 and
     * stays when there is none. With no current track the last one is previous.
     */
    public int previous()
    {
        List<Integer> order = order();
        if (order.isEmpty()) return -1;
        int position = order.indexOf(currentIndex);
        // Treating no current track as one past the end makes the decrement land on the last track
        // of the order.
        if (position == -1) position = order.size();
        position--;
        // At the first track, ALL_TRACKS wraps to the last one; for order [0, 1, 2] at index 0
        // that is 2. Any other mode gets -1.
        if (position < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    public boolean isPlayingItem(int index)
    {
        return index == currentIndex && playerState != AudioService.State.Stopped;
    }

    public boolean isSameAs(Playlist other)
    {
        // Tracks are not compared; two playlists with both keys null count as the same.
        return other != null && ObjectUtils.equal(storageKey, other.storageKey)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    private List<Integer> order()
    {
        // The sequential order is built anew on each call, so it always matches the current size.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder : sequence(size());
    }

    private static List<Integer> sequence(int size)
    {
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < size; i++) sequence.add(i);
        return sequence;
    }

    /**
     * Builds a playlist from the track arrays. A PENDING expander with AUTOMATIC expansion
     * replaces each remote .m3u or .pls playlist with its entries, fetched over http(s).
     */
    public static class PlaylistExpander
    {
        /**
         * build moves PENDING to EXPANDING and, on success, to READY. Only PENDING expands, so
         * after a build that returns null the state stays EXPANDING, and a later build adds remote
         * playlists as plain tracks.
         */
        public enum ExpanderState { PENDING, EXPANDING, READY }

        public String id;
        public int baseResId;
        public int specificResourcesId;
        public String playlistFilenamePrefix;
        public String playlistName;
        public boolean tracksLoopedFlag;
        public String storageKey;
        public String ownerClassName;
        public ExpanderState state = ExpanderState.PENDING;
        public Expansion expansionMode = Expansion.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * volatile because cancel may come from a thread other than build's; build checks it
         * before each fetch, and fetch checks it before each line.
         */
        private volatile boolean cancelled;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, int baseResId)
        {
            this.id = id;
            this.baseResId = baseResId;
        }

        /**
         * The arrays are parallel by index, and files sets the track count; shorter or null
         * titles, descriptions or types fall back to "", "" and "url". The arrays themselves are
         * kept, not copied.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * Returns the playlist, or null when it was cancelled or a remote playlist could not be
         * fetched.
         */
        public Playlist build()
        {
            Playlist playlist = new Playlist();
            boolean expand = state == ExpanderState.PENDING && expansionMode == Expansion.AUTOMATIC;
            if (expand) state = ExpanderState.EXPANDING;
            int count = files != null ? files.length : 0;
            for (int i = 0; i < count; i++)
            {
                AudioItem track = new AudioItem(files[i], valueAt(titles, i, ""), valueAt(descriptions, i, ""),
                        AudioItem.Source.fromType(valueAt(types, i, "url")));
                // ASSET tracks stay single tracks even when their name ends in .m3u or .pls.
                if (expand && track.source != AudioItem.Source.ASSET && isRemotePlaylist(track.url))
                {
                    if (isCancelled()) return null;
                    try
                    {
                        List<AudioItem> entries = fetch(track);
                        if (entries == null) return null;
                        playlist.items.addAll(entries);
                    }
                    catch (IOException e)
                    {
                        // One failed fetch drops the whole result, including tracks already
                        // gathered.
                        return null;
                    }
                }
                else
                {
                    playlist.items.add(track);
                }
            }
            // Example: id "rock" with storageKey null gives both fields "rock"; with both null,
            // both stay null.
            playlist.id = id != null ? id : storageKey;
            playlist.storageKey = storageKey != null ? storageKey : id;
            playlist.baseResId = baseResId;
            playlist.specificResourcesId = specificResourcesId;
            playlist.playlistFilenamePrefix = playlistFilenamePrefix;
            playlist.playlistName = playlistName;
            playlist.tracksLoopedFlag = tracksLoopedFlag;
            playlist.ownerClassName = ownerClassName;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // currentIndex stays -1, so the first advance starts at the first track of the order.
            playlist.shuffleOrder = sequence(playlist.size());
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            state = ExpanderState.READY;
            return playlist;
        }

        private static String valueAt(String[] array, int index, String missing)
        {
            // A null array or an index past its end gives missing.
            return array != null && index < array.length ? array[index] : missing;
        }

        private static String path(String url)
        {
            String lower = url.toLowerCase(Locale.US);
            int query = lower.indexOf('?');
            return query >= 0 ? lower.substring(0, query) : lower;
        }

        private static boolean isRemotePlaylist(String url)
        {
            String path = path(url);
            return (path.startsWith("http://") || path.startsWith("https://"))
                    && (path.endsWith(".m3u") || path.endsWith(".pls"));
        }

        /**
         * The entries of the remote playlist at the track's url, or null when cancelled.
         */
        private List<AudioItem> fetch(AudioItem track) throws IOException
        {
            boolean pls = path(track.url).endsWith(".pls");
            List<AudioItem> entries = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection)new URL(track.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try
            {
                // Only 200 passes; any other code, even another 2xx, throws and makes build return
                // null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + track.url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try
                {
                    // Keyed by the integer after File or Title, so TreeMap gives numeric order
                    // (File1, File2, File10) whatever their order in the file. A repeated number
                    // keeps the later value.
                    Map<Integer, String> plsFiles = new TreeMap<>();
                    Map<Integer, String> plsTitles = new TreeMap<>();
                    // An #EXTINF title applies only to the next url line and is then cleared.
                    String title = null;
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        if (isCancelled()) return null;
                        line = line.trim();
                        if (line.isEmpty()) continue;
                        if (pls)
                        {
                            int equals = line.indexOf('=');
                            if (equals == -1) continue;
                            // Keys are lower-cased so File1 and file1 both match; e.g. "file3"
                            // gives 3 from substring(4), and a key like "numberofentries" matches
                            // neither prefix.
                            String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                            String value = line.substring(equals + 1).trim();
                            try
                            {
                                if (key.startsWith("file")) plsFiles.put(Integer.parseInt(key.substring(4)), value);
                                else if (key.startsWith("title")) plsTitles.put(Integer.parseInt(key.substring(5)), value);
                            }
                            catch (NumberFormatException e)
                            {
                                // Not a numbered entry.
                            }
                        }
                        else if (line.startsWith("#EXTINF:"))
                        {
                            // Example: "#EXTINF:-1,Station One" gives "Station One"; a line with
                            // no comma yields no title.
                            int comma = line.indexOf(',');
                            title = comma != -1 ? line.substring(comma + 1).trim() : null;
                        }
                        else if (!line.startsWith("#"))
                        {
                            // Other # lines, such as #EXTM3U, were skipped above; every remaining
                            // line is taken as a url exactly as written.
                            entries.add(entry(track, line, title));
                            title = null;
                        }
                    }
                    // For .pls the entries are added after the whole file is read; for .m3u both
                    // maps are empty and this adds nothing.
                    for (Map.Entry<Integer, String> file : plsFiles.entrySet())
                    {
                        entries.add(entry(track, file.getValue(), plsTitles.get(file.getKey())));
                    }
                }
                finally
                {
                    reader.close();
                }
            }
            finally
            {
                connection.disconnect();
            }
            return entries;
        }

        private static AudioItem entry(AudioItem track, String url, String title)
        {
            // An entry without a title takes the playlist track's title, and every entry inherits
            // that track's description and source.
            return new AudioItem(url, title != null && !title.isEmpty() ? title : track.title, track.description, track.source);
        }
    }

    /**
     * Saves a playlist as JSON, or loads the JSON of a saved one, in the app's private files.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set from another thread is seen; load sets and reads it,
         * and write never touches it.
         */
        public volatile LoaderState state;
        /** When the playlist was saved, in ms. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set only by a successful load and read by the Playlist(loader, context) constructor.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
            // A loader with no playlist serves load only; write reads playlist.items and needs the
            // other constructor.
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException
        {
            // This overwrites an earlier CANCELLED, so only a cancel set during the load survives.
            // A missing file makes openFileInput throw FileNotFoundException, and the state stays
            // LOADING.
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
            }
            finally
            {
                in.close();
            }
            try
            {
                // The whole file is held in memory before parsing; bad JSON sets FAILED and is
                // rethrown wrapped in an IOException.
                json = new JSONObject(bytes.toString("UTF-8"));
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            timestamp = json.optLong("timestamp");
            // A cancel set while reading is kept instead of being replaced by COMPLETED.
            if (state != LoaderState.CANCELLED) state = LoaderState.COMPLETED;
        }

        /**
         * Writes the JSON as UTF-8 bytes with no length or terminator and does not close out; the
         * caller owns it. In org.json, put with a null value leaves the key out, and the loading
         * constructor's opt defaults then give null back.
         */
        public void write(DataOutputStream out) throws IOException
        {
            try
            {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("url", item.url);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("source", item.source.name());
                    items.put(o);
                }
                json.put("items", items);
                json.put("currentIndex", playlist.currentIndex);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("expansionMode", playlist.expansionMode.name());
                json.put("id", playlist.id);
                json.put("baseResId", playlist.baseResId);
                json.put("specificResourcesId", playlist.specificResourcesId);
                json.put("playlistFilenamePrefix", playlist.playlistFilenamePrefix);
                json.put("playlistName", playlist.playlistName);
                json.put("tracksLoopedFlag", playlist.tracksLoopedFlag);
                json.put("storageKey", playlist.storageKey);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folder", playlist.folder);
                out.write(json.toString().getBytes("UTF-8"));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }
    }
}
