/*
 * Keeps a map of audio items, each a source URI with a cached file path and a status, and drives
 * the helper services that download those files and save, load or update the map. Requests come in
 * as intents through onStartCommand or as direct calls on the bound service. Helpers report back
 * by local broadcast to four inner receivers registered in onCreate, and the service re-announces
 * each outcome as its own AudioCache broadcast. Shared state is the current map and its filename,
 * a static registry of maps by filename, and a set of in-flight URIs with a counter that holds the
 * service in the foreground while counted downloads run. A save counts as pending when an item
 * status changed after the last successful save, and pending saves are flushed when the last
 * counted download ends and in onDestroy.
 */
package com.velleto.songsofadele;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers registered with LocalBroadcastManager run on the main thread, as onStartCommand does,
 * and they read and write the fields below without locking.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Built lazily by getNotificationBuilder and then reused, so the start notification and later
     * progress updates edit one builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts downloads handed to FileDownloader by startDownload that have not yet reported an
     * end. While it is above zero the service stays in the foreground. Every decrement floors it
     * at zero, so an unmatched end report cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last item status change or loaded cache. hasPendingSave
     * compares it with lastSavedTime.
     */
    private long lastRequestTime;
    /**
     * Set only when the saver reports SAVED for the filename in savingFilename. For example, with
     * a change at 5000 and a save at 4000 a save is pending; a later save at 6000 clears it.
     */
    private long lastSavedTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file being saved, or "" when idle. It drops a repeat save of the same name and
     * filters out saver broadcasts that belong to another save.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded, or "" when idle. It makes startLoading skip a second load of
     * the same name, and loader results are matched against it.
     */
    private String loadingFilename;
    /**
     * A load that waits for the running save to end. Every saver outcome (saved, cancelled or
     * error) starts it and resets it to "".
     */
    private String pendingLoadFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download is in progress. It is created on the first add and set back to null
     * whenever removals empty it, so every reader checks for null first.
     */
    private Set<String> downloadingUrls;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Filename of the cache file behind cacheMap. Each download carries it, so a result can be
     * told apart from one started under another file. switchCache sets it.
     */
    String currentFilename = "";
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so registered maps outlive any one service instance and are shared with static
     * callers. ConcurrentHashMap rejects null keys and values, which is why registerCacheMap
     * removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private PlaylistLoader.StatusCallback statusListener;
    /**
     * Attached to every map the service adopts. Each item status change goes out as a
     * STATUS_CHANGE broadcast and to the optional statusListener.
     */
    private PlaylistLoader.StatusCallback itemListener = new PlaylistLoader.StatusCallback() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            // Marks the map as changed, so hasPendingSave turns true and the next flush writes the
            // map out.
            AudioCacheService.this.lastRequestTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.velleto.songsofadele.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velleto.songsofadele.extra.STATUS", status.name());
            intent.putExtra("com.velleto.songsofadele.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(file, status);
            }
        }
    };
    /**
     * Turns a map's delete outcome into a DELETED broadcast on success, or an ERROR broadcast that
     * carries a localized message naming the path on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleted(String fromUri, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fromUri, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Initial map. onCreate replaces it if it is null or the shared EMPTY instance, so a fresh
     * service always starts with a map it can change.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O (API 26). Before that the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so these notifications make no sound. The channel id must match the
            // one in getNotificationBuilder.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Also covers the state after onDestroy, which nulls cacheMap, if the same instance is
        // created again.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this callback, status changes in the map would never update lastRequestTime, and
        // saves made with ONLY_IF_CHANGED or by saveIfPending would be skipped.
        cacheMap.statusCallback = itemListener;

        // Each receiver listens for the actions its helper emits. onDestroy unregisters each one
        // and resets its field to null, and that null is what this check tests.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velleto.songsofadele.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velleto.songsofadele.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velleto.songsofadele.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.velleto.songsofadele.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velleto.songsofadele.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velleto.songsofadele.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velleto.songsofadele.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velleto.songsofadele.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clearing the name here means the first save request is never mistaken for a
                // repeat of one still running.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velleto.songsofadele.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velleto.songsofadele.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.velleto.songsofadele.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velleto.songsofadele.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared for the same reason as savingFilename, so the first load request is not
                // skipped as a repeat.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velleto.songsofadele.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.velleto.songsofadele.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.velleto.songsofadele.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE each call one
     * method. START, SET_ITEM and any unknown action make no call. Every path returns
     * START_NOT_STICKY.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String file;
        String action = intent.getAction();
        if (!action.equals("com.velleto.songsofadele.AudioCache.action.START")) {
            if (action.equals("com.velleto.songsofadele.AudioCache.action.SAVE_CACHE")) {
                file = intent.getStringExtra("com.velleto.songsofadele.extra.FILENAME");
                // Falls back to the current file. For example, with no FILENAME extra and
                // currentFilename "songs", the save goes to "songs". If both are empty,
                // startSaving gets the empty or null name and does nothing.
                if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    file = currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save runs only while hasPendingSave is true.
                // Without it, the save always runs.
                if (!intent.getBooleanExtra("com.velleto.songsofadele.extra.ONLY_IF_CHANGED", false) || hasPendingSave()) {
                    saveCache(file);
                }
            } else if (action.equals("com.velleto.songsofadele.AudioCache.action.LOAD_CACHE")) {
                file = intent.getStringExtra("com.velleto.songsofadele.extra.FILENAME");
                // Same fallback as SAVE_CACHE. An empty result makes startLoading ignore the
                // request.
                if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    file = currentFilename;
                }
                startLoading(file);
            } else if (!action.equals("com.velleto.songsofadele.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.velleto.songsofadele.AudioCache.action.DOWNLOAD")) {
                    // The boolean result of startDownload is dropped here. Callers that start
                    // downloads by intent learn the outcome only from the broadcasts that follow.
                    startDownload(intent.getStringExtra("com.velleto.songsofadele.extra.FROM_URI"), intent.getBooleanExtra("com.velleto.songsofadele.extra.OVERWRITE", false), intent.getBooleanExtra("com.velleto.songsofadele.extra.AUTOPLAY", false), intent.getParcelableExtra("com.velleto.songsofadele.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.velleto.songsofadele.AudioCache.action.DELETE")) {
                    deleteCachedFile(intent.getStringExtra("com.velleto.songsofadele.extra.FROM_URI"));
                }
            }
        }
        // If the process is killed, the service is not recreated to redeliver this intent.
        return START_NOT_STICKY;
    }

    /**
     * Flushes the map to currentFilename only if it changed after the last successful save. It
     * runs when the last counted download ends and in onDestroy.
     */
    private void saveIfPending() {
        if (hasPendingSave()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Saves regardless of pending changes. startSaving still ignores an empty name and a repeat of
     * the save in flight.
     */
    final void saveCache(String file) {
        startSaving(file, cacheMap);
    }

    private void startSaving(String file, AudioCacheMap map) {
        // Only one save per name at a time. If "songs" is already being saved, a second request
        // for "songs" is dropped until a saver result clears savingFilename. A request for another
        // name is started, and savingFilename then holds the newer name, so results for the older
        // save are ignored.
        if (file != null && file.length() > 0 && map != null && !file.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The saver is given only the filename, so the map is registered and handed to the
            // saver under that name before the saver starts.
            registerCacheMap(file, map);
            AudioCacheSaver.handedMaps.put(file, map);
            saverIntent.putExtra("com.velleto.songsofadele.extra.FILENAME", file);
            savingFilename = file;
            // ContextCompat.startForegroundService calls startForegroundService on API 26 and
            // later, and plain startService before that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty file unless that same file is already loading. The
     * result comes back through AudioCacheLoaderReceiver.
     */
    final void startLoading(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.velleto.songsofadele.extra.FILENAME", file);
            loadingFilename = file;
            startService(loaderIntent);
            // A deferred request for this file is now satisfied, so it is cleared to keep the
            // saver receiver from loading it a second time.
            if (file.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Stores or removes a map under a filename in the shared registry. For example,
     * registerCacheMap("a", m) makes getCacheMap("a") return m, and registerCacheMap("a", null)
     * removes it. An empty or null name is ignored.
     */
    public static void registerCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, for a registry not yet created, and for an
     * unregistered name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        return null;
    }

    /**
     * Makes the map for file current and records file as currentFilename. With no registered map,
     * a new empty one is registered and a load is requested to fill it. Otherwise the registered
     * map is adopted, given this service's listeners and, when merge is true, merged with the
     * previous map.
     */
    final void switchCache(String file, boolean merge) {
        AudioCacheMap audioCacheMap = getCacheMap(file);
        if (audioCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusCallback = itemListener;
            // Registered before loading starts, so any caller of getCacheMap for this file gets
            // the same instance that becomes current here.
            registerCacheMap(file, cacheMap);
            startLoading(file);
        } else {
            audioCacheMap.mapListener = mapListener;
            audioCacheMap.statusCallback = itemListener;
            // The identity check avoids merging a map with itself when the registered map is
            // already current.
            if (merge && cacheMap != null && audioCacheMap != cacheMap) {
                audioCacheMap.merge(cacheMap);
            }
            cacheMap = audioCacheMap;
        }
        currentFilename = file;
    }

    // True when the cache changed after it was last saved.
    private boolean hasPendingSave() {
        // True only when a change is strictly newer than the last save. Equal timestamps count as
        // saved.
        return lastRequestTime > lastSavedTime;
    }

    /**
     * Creates the set on first use, since receivers reset it to null when it empties. Adding a URI
     * already present leaves the set unchanged.
     */
    private void addDownloading(String fromUri) {
        if (downloadingUrls == null) {
            downloadingUrls = new ArraySet<>();
        }
        downloadingUrls.add(fromUri);
    }

    /**
     * False for a null URI or for a set that is null because nothing is in flight.
     */
    final boolean isDownloading(String fromUri) {
        boolean downloading;
        if (downloadingUrls == null || fromUri == null || !downloadingUrls.contains(fromUri)) {
            downloading = false;
        } else {
            downloading = true;
        }
        return downloading;
    }

    /**
     * Plain download: no overwrite, no autoplay and no playback intent.
     */
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" must match the channel created in onCreate.
            // setOnlyAlertOnce keeps repeated progress updates silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, when it is cached with its file on disk
     * (status set to READY and ALREADY_IN_CACHE broadcast), or when a download was handed off.
     * Returns false with no change for a missing map, an empty URI or no network connection.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request while the download runs returns true at once, so the same URI is never
        // counted or started twice.
        if (isDownloading(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                // A cached entry whose file has gone from disk falls through and is downloaded
                // again.
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent alertIntent = new Intent();
                    alertIntent.setAction("com.velleto.songsofadele.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alertIntent.putExtra("com.velleto.songsofadele.extra.FROM_URI", fromUri);
                    alertIntent.putExtra("com.velleto.songsofadele.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(alertIntent);
                    return true;
                }
            }
            if (NetworkStatus.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Creates the cache directory if needed before the downloader writes into it.
                new File(cacheMap.getDirectory()).mkdirs();
                // The new path is stored in the map first and then read back at the TO_PATH extra,
                // so the downloader and the map agree on the target.
                String beforePath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, beforePath);
                Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                fileDownloaderIntent.putExtra("com.velleto.songsofadele.extra.FROM_URI", fromUri);
                fileDownloaderIntent.putExtra("com.velleto.songsofadele.extra.TO_PATH", cacheMap.getPath(fromUri));
                fileDownloaderIntent.putExtra("com.velleto.songsofadele.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra("com.velleto.songsofadele.extra.AUTOPLAY", autoplay);
                // Results are tagged with the cache file that was current at start. If
                // currentFilename changes before the download ends, the receiver routes the result
                // to AudioCacheUpdater for that file.
                fileDownloaderIntent.putExtra("com.velleto.songsofadele.extra.AUDIO_CACHE_FILENAME", currentFilename);
                fileDownloaderIntent.putExtra("com.velleto.songsofadele.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    fileDownloaderIntent.putExtra("com.velleto.songsofadele.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                fileDownloaderIntent.putExtra("com.velleto.songsofadele.extra.OVERWRITE", false);
                ArrayList<String> brokenMimeTypes = new ArrayList<>();
                brokenMimeTypes.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra("com.velleto.songsofadele.extra.UNACCEPTABLE_MIME_TYPES", brokenMimeTypes);
                // activeDownloads rises and the service goes foreground only for a download that
                // is handed to the downloader, so the counted downloads end and leave the foreground.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count rises and the service enters the foreground before the downloader
                // starts, so an end report can never arrive before the increment it balances.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(fileDownloaderIntent);
                // The URI is also added again when DOWNLOADING arrives, which the set absorbs as a
                // duplicate.
                addDownloading(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Re-announces a downloader event under this service's own action, carrying the source URI and
     * the target path.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent alertIntent = new Intent();
        alertIntent.setAction("com.velleto.songsofadele.AudioCache.broadcast.DOWNLOADING");
        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alertIntent.putExtra("com.velleto.songsofadele.extra.FROM_URI", fromUri);
        alertIntent.putExtra("com.velleto.songsofadele.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(alertIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent alertIntent = new Intent();
        alertIntent.setAction("com.velleto.songsofadele.AudioCache.broadcast.DOWNLOADED");
        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alertIntent.putExtra("com.velleto.songsofadele.extra.FROM_URI", fromUri);
        alertIntent.putExtra("com.velleto.songsofadele.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(alertIntent);
    }

    /**
     * Sent only for the save named in savingFilename. Results of other saves are filtered out
     * before this.
     */
    final void broadcastSaved(String file) {
        Intent alertIntent = new Intent();
        alertIntent.setAction("com.velleto.songsofadele.AudioCache.broadcast.SAVED");
        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alertIntent.putExtra("com.velleto.songsofadele.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(alertIntent);
    }

    final void broadcastLoaded(String file) {
        Intent alertIntent = new Intent();
        alertIntent.setAction("com.velleto.songsofadele.AudioCache.broadcast.LOADED");
        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alertIntent.putExtra("com.velleto.songsofadele.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(alertIntent);
    }

    final void broadcastCancelled(String file) {
        Intent alertIntent = new Intent();
        alertIntent.setAction("com.velleto.songsofadele.AudioCache.broadcast.CANCELLED");
        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alertIntent.putExtra("com.velleto.songsofadele.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(alertIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent alertIntent = new Intent();
        alertIntent.setAction("com.velleto.songsofadele.AudioCache.broadcast.DELETED");
        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alertIntent.putExtra("com.velleto.songsofadele.extra.FROM_URI", fromUri);
        alertIntent.putExtra("com.velleto.songsofadele.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(alertIntent);
    }

    /**
     * Generic error carrying an empty FILE extra and no message, used when no message or filename
     * is at hand.
     */
    final void broadcastError() {
        Intent alertIntent = new Intent();
        alertIntent.setAction("com.velleto.songsofadele.AudioCache.broadcast.ERROR");
        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alertIntent.putExtra("com.velleto.songsofadele.extra.FILE", "");
        localBroadcastManager.sendBroadcast(alertIntent);
    }

    /**
     * Unlike broadcastError, this carries both the file or URI and a readable message.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent alertIntent = new Intent();
        alertIntent.setAction("com.velleto.songsofadele.AudioCache.broadcast.ERROR");
        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alertIntent.putExtra("com.velleto.songsofadele.extra.ERROR_MESSAGE", errorMessage);
        alertIntent.putExtra("com.velleto.songsofadele.extra.FILE", file);
        localBroadcastManager.sendBroadcast(alertIntent);
    }

    /**
     * Returns false with no change for a missing map, an empty URI, no network connection or an
     * uncached URI. Otherwise it returns true and either deletes the file in the background or, if
     * the file is already gone, marks the item as not downloaded and READY at once.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !NetworkStatus.isConnected() || !cacheMap.isCached(fromUri)) {
            return false;
        }
        String toPath = cacheMap.getPath(fromUri);
        // A cached entry with no recorded path has nothing to delete, so it reports success
        // without changing the item.
        if (toPath == null || toPath.length() <= 0) {
            return true;
        }
        File toFile = new File(toPath);
        if (toFile.exists()) {
            // The map is captured so the callback updates the map that held the item even if
            // cacheMap is switched before deletion finishes.
            final AudioCacheMap map = cacheMap;
            new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                @Override
                public final void onComplete(boolean deleted) {
                    if (deleted) {
                        map.setDownloaded(fromUri, false);
                        map.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastDeleted(fromUri, toPath);
                        return;
                    }
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }).execute(toPath);
            return true;
        } else {
            // No broadcast is sent on this path. Only the item state changes.
            cacheMap.setDownloaded(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            return true;
        }
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no map, for example after
     * onDestroy.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * "Playable" is stored as the item's downloaded flag.
     */
    public final void setPlayable(String fromUri, boolean playable) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, playable);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Returns "" rather than null when there is no map.
     */
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Unregisters all four receivers first, then flushes any pending save, then detaches the
     * listeners. The saver receiver is already gone at that point, so the result of that last save
     * does not reach this instance.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cacheMap is nulled below, since startSaving reads it through
        // saveIfPending.
        saveIfPending();
        if (cacheMap != null) {
            // The map may stay in the static registry or the saver's handed maps, so the callbacks
            // are cut to keep it from calling into a destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance, through which clients call the
     * public methods directly.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

//  **********
//  BROADCAST RECEIVERS
//  **********

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles downloader reports. A report is applied to the current map when it is tagged
         * with currentFilename or names a URI the map tracks. A DOWNLOADED report for another file
         * is also forwarded to AudioCacheUpdater so that file's map records it.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.velleto.songsofadele.extra.AUDIO_CACHE_FILENAME");
            // False for a null tag, and for a download started while a different cache file was
            // current.
            boolean fromThisCache = filename != null && filename.equals(currentFilename);
            if ("com.velleto.songsofadele.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velleto.songsofadele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromThisCache || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.velleto.songsofadele.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // A download started by another path shows up here first, so the URI is
                    // recorded as in flight from this point.
                    addDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.velleto.songsofadele.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velleto.songsofadele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromThisCache || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.velleto.songsofadele.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The playback intent is sent only when AUTOPLAY is set. A cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.velleto.songsofadele.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.velleto.songsofadele.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // True when this download was counted by startDownload, judged by the
                        // current-file tag or membership in the in-flight set. This must be read
                        // before the URI is removed from the set.
                        boolean waitForUpdater = fromThisCache || isDownloading(fromUri);
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // When the count reaches zero, a pending save is flushed and the
                        // foreground notification is removed. For example, with two counted
                        // downloads the first DOWNLOADED leaves 1, and the second reaches 0 and
                        // triggers both steps.
                        if (waitForUpdater) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfPending();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads started for another cache file are recorded there by the updater.
                    if (!fromThisCache) {
                        String toPath = intent.getStringExtra("com.velleto.songsofadele.extra.TO_PATH");
                        // Forwarding needs the originating cache filename, the URI and the target
                        // path. If any of them is empty, the report is dropped here.
                        if (!(filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty())) {
                            Intent updaterIntent = new Intent("com.velleto.songsofadele.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and its
                                // intent, so the updater's SAVED broadcast can carry them back.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.velleto.songsofadele.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.velleto.songsofadele.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.velleto.songsofadele.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.velleto.songsofadele.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.velleto.songsofadele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromThisCache || cacheMap.isTracked(fromUri))) {
                    long bytesRead = intent.getLongExtra("com.velleto.songsofadele.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.velleto.songsofadele.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.velleto.songsofadele.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // Takes the last path segment for the notification text. For example,
                        // "/cache/songs/hello.mp3" shows "hello.mp3", "dir\\track.mp3" shows
                        // "track.mp3", and a path with neither separator is shown whole.
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        fileName = slash >= 0 ? toPath.substring(slash + 1) : toPath;
                    }
                    // Posting under the same id as startForeground replaces the foreground
                    // notification with one showing the file name and a progress bar.
                    Notification downloadProgress = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) bytesRead, false).build();
                    notificationManager.notify(R.id.audio_download_notification, downloadProgress);
                }
            } else if ("com.velleto.songsofadele.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velleto.songsofadele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromThisCache || cacheMap.isTracked(fromUri))) {
                    // Marks the item CANCELLED, then releases its in-flight record and count the
                    // same way a completed download does.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean waitForUpdater = fromThisCache || isDownloading(fromUri);
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null;
                        }
                    }
                    if (waitForUpdater) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfPending();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.velleto.songsofadele.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velleto.songsofadele.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fromThisCache || cacheMap.isTracked(fromUri))) {
                    // Marks the item ERROR, then broadcasts the downloader's message if one came,
                    // or a generic error if not. The slot is released as in the other end states.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.velleto.songsofadele.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent alertIntent = new Intent();
                        alertIntent.setAction("com.velleto.songsofadele.AudioCache.broadcast.ERROR");
                        alertIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alertIntent.putExtra("com.velleto.songsofadele.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcastManager.sendBroadcast(alertIntent);
                    }
                    boolean waitForUpdater = fromThisCache || isDownloading(fromUri);
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null;
                        }
                    }
                    if (waitForUpdater) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfPending();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded to another cache file. A URI still
     * in the in-flight set was counted and not yet released, so its slot is released here.
     * Otherwise SAVED only re-broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velleto.songsofadele.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velleto.songsofadele.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.velleto.songsofadele.extra.PATH");
                    // The copied AUTOPLAY extras arrive here, so playback can begin once the other
                    // cache file has recorded the download.
                    if (intent.getBooleanExtra("com.velleto.songsofadele.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.velleto.songsofadele.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    if (isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfPending();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.velleto.songsofadele.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velleto.songsofadele.extra.KEY");
                // Ends the URI's in-flight record and releases its count, and only for a URI still
                // in the set, so the same download is never released twice. No broadcast is sent.
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfPending();
                        stopForeground(true);
                    }
                }
            } else if ("com.velleto.songsofadele.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velleto.songsofadele.extra.KEY");
                // Handled like CANCELLED. No ERROR broadcast is sent for a failure in the updater.
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfPending();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result for the name in savingFilename is applied.
     * Any applied outcome frees the saver slot and starts a deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velleto.songsofadele.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.velleto.songsofadele.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    // Only a real save advances lastSavedTime. Cancelled and failed saves leave a
                    // change pending.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFilename = "";
                    // A load deferred behind this save starts now, after the save has finished.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.velleto.songsofadele.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.velleto.songsofadele.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastCancelled(file);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.velleto.songsofadele.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.velleto.songsofadele.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    // The saver's failure goes out as the generic ERROR broadcast, without the
                    // filename.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load is applied only when it is for
     * currentFilename. A MERGE_AND_DELETE load folds another file's map into the current one and
     * removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velleto.songsofadele.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.velleto.songsofadele.extra.FILENAME");
                boolean mergeAndDelete = false;
                if (file != null && file.length() > 0) {
                    // Applies only when the loaded file is not the current one and a map is
                    // registered under its name.
                    if (intent.getBooleanExtra("com.velleto.songsofadele.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then drop the loaded file.
                        if (!file.equals(currentFilename)) {
                            AudioCacheMap audioCacheMap = getCacheMap(file);
                            if (audioCacheMap != null) {
                                audioCacheMap.mapListener = mapListener;
                                audioCacheMap.statusCallback = itemListener;
                                if (audioCacheMap != cacheMap && cacheMap != null) {
                                    audioCacheMap.merge(cacheMap);
                                }
                                cacheMap = audioCacheMap;
                                // The adopted map now stands for currentFilename, so it is
                                // registered under that name. Its old name is removed from the
                                // registry below.
                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the saved cache lives.
                                final File savedFile = getFileStreamPath(file);
                                final String filename = savedFile.getAbsolutePath();
                                if (savedFile.exists()) {
                                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean successful) {
                                            // The result is not used.
                                        }
                                    }).execute(filename);
                                }
                                // Sets the notfound_ flag for the merged file, so isMarkedNotFound
                                // returns true for it from now on.
                                markNotFound(AudioCacheService.this, file);
                                if (file.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(file);
                                }
                                mergeAndDelete = true;
                            }
                        }
                        // Only a merge that took place bumps lastRequestTime, so the merged map
                        // becomes due for saving, and broadcasts LOADED. If no merge happened, the
                        // method returns without a broadcast.
                        if (mergeAndDelete) {
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            return;
                        }
                        return;
                    }
                    // A plain load is adopted only for the current file, merging with the map in
                    // use through switchCache.
                    if (file.equals(currentFilename)) {
                        switchCache(file, true);
                        if (file.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // Cleared only after switchCache. While it still holds this name, a
                        // startLoading call made inside switchCache for the same file is skipped
                        // as a repeat.
                        loadingFilename = "";
                    } else if (file.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.velleto.songsofadele.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velleto.songsofadele.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.velleto.songsofadele.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velleto.songsofadele.extra.FILENAME");
                // During a merge, a missing file is only marked not found, with no error
                // broadcast. Otherwise an error is broadcast only if it belongs to the load in
                // progress.
                if (intent.getBooleanExtra("com.velleto.songsofadele.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.velleto.songsofadele.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velleto.songsofadele.extra.FILENAME");
                // Errors from merge loads are not reported. Other errors are reported only for the
                // load in progress.
                if (!intent.getBooleanExtra("com.velleto.songsofadele.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * For file "a" the key is "notfound_a". An empty name is never reported as marked.
     */
    static boolean isMarkedNotFound(Context context, String file) {
        SharedPreferences prefs;
        // Reads from the private "AudioCacheService" preferences file. A key that was never
        // written reads as false.
        return file.length() > 0 && (prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) != null && prefs.getBoolean("notfound_"+file, false);
    }

    /**
     * Writes the notfound_ flag with apply(), which updates memory at once and writes to disk in
     * the background. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String file) {
        SharedPreferences.Editor editor;
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null && (editor = prefs.edit()) != null) {
                editor.putBoolean("notfound_"+file, true);
                editor.apply();
            }
        }
    }
}
