package com.velleto.songsofadele;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for (AUDIO_CACHE_FILENAME), as a
 * foreground service: KEY becomes downloaded at PATH with status DOWNLOADED, and the file is
 * written back. Broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Every start comes from ContextCompat.startForegroundService, so each one goes foreground at
     * once. The "audio_cache" channel is created by AudioCacheService, which starts this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).setCategory(NotificationCompat.CATEGORY_SERVICE).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.velleto.songsofadele.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velleto.songsofadele.extra.KEY");
        String path = intent.getStringExtra("com.velleto.songsofadele.extra.PATH");
        Intent broadcast;
        try {
            // The registered map if there is one, else the file's content; a missing file starts
            // a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, file);
                } catch (FileNotFoundException e) {
                    // Nothing saved yet for this file.
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, file);
            broadcast = new Intent("com.velleto.songsofadele.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.velleto.songsofadele.extra.PATH", path);
            broadcast.putExtra("com.velleto.songsofadele.extra.AUTOPLAY", intent.getBooleanExtra("com.velleto.songsofadele.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velleto.songsofadele.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                broadcast.putExtra("com.velleto.songsofadele.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
            broadcast = new Intent("com.velleto.songsofadele.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velleto.songsofadele.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
