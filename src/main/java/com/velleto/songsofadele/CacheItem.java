package com.velleto.songsofadele;

/**
 * One uri's entry in an AudioCacheMap: its status, its cached file and download progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    public Status state = Status.READY;
    public boolean external;
    public String filePath = "";
    public boolean downloaded;
    public int progress;

    /**
     * One shared instance for an untracked uri; it is not meant to be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
