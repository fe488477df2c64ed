package com.velleto.songsofadele;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries (CacheItem) keyed by uri, and their file format for the app's files. It is
 * used from the main thread and from background jobs, so the entries live in a ConcurrentHashMap.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface MapListener {
        void onDeleted(String fromUri, String path, boolean deleted);
    }

    public MapListener mapListener;
    public PlaylistLoader.StatusCallback statusCallback;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * A null uri is never tracked (ConcurrentHashMap takes no null keys).
     */
    private CacheItem find(String uri) {
        return uri != null ? items.get(uri) : null;
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            CacheItem previous = items.putIfAbsent(uri, item);
            if (previous != null) {
                item = previous;
            }
        }
        return item;
    }

    public boolean isTracked(String uri) {
        return find(uri) != null;
    }

    public boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.downloaded;
    }

    /**
     * CacheItem.empty() when the uri is not tracked.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Empty when the uri is not tracked or has no path.
     */
    public String getPath(String uri) {
        CacheItem item = find(uri);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    public void setPath(String uri, String path) {
        getOrCreate(uri).filePath = path;
    }

    /**
     * A file in getDirectory() named after a hash of the whole uri (so two uris never share a
     * file) and the uri's last path segment, e.g. ".../audio_cache/<uuid>_song.mp3".
     */
    public String createPath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
        if (segment != null && segment.length() > 0) {
            name = name + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return getDirectory() + "/" + name;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.velleto.songsofadele/files/audio_cache";
    }

    /**
     * Creates the entry if needed, then reports the change to statusCallback.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        getOrCreate(uri).state = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(uri, status);
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        getOrCreate(uri).downloaded = downloaded;
    }

    public void setProgress(String uri, int progress) {
        getOrCreate(uri).progress = progress;
    }

    /**
     * Takes every entry of the other map (the map in use); this map's own entries stay only for
     * uris the other map does not track.
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Writes the entries to the app file (mode 0 is Context.MODE_PRIVATE). The format is the
     * entry count, then per entry: uri, status name, external, path, downloaded, progress.
     */
    public void save(Context context, String file) throws IOException {
        // A snapshot, so the count matches the entries written while others change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(file, 0)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.external);
                out.writeUTF(item.filePath != null ? item.filePath : "");
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries of an app file written by save. A missing file throws
     * FileNotFoundException.
     */
    public void load(Context context, String file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.Status.valueOf(in.readUTF());
                item.external = in.readBoolean();
                item.filePath = in.readUTF();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                items.put(uri, item);
            }
        } finally {
            in.close();
        }
    }
}
