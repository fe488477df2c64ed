package com.velleto.songsofadele;

/**
 * Implemented by AudioCacheService. StatusCallback reports item status changes of an
 * AudioCacheMap, keyed by uri.
 */
public interface PlaylistLoader {
    interface StatusCallback {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
