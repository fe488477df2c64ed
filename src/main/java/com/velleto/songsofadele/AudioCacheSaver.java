package com.velleto.songsofadele;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the map that AudioCacheService.startSaving handed over under FILENAME to that app file, as
 * a foreground service, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Keyed by filename. The save takes its map from here, not from the registry, because a cache
     * switch drops the outgoing file's registry entry before the saver runs.
     */
    static final Map<String, AudioCacheMap> handedMaps = new ConcurrentHashMap<>();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Every start comes from ContextCompat.startForegroundService, so each one goes foreground at
     * once. The "audio_cache" channel is created by AudioCacheService, which starts this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).setCategory(NotificationCompat.CATEGORY_SERVICE).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.velleto.songsofadele.extra.FILENAME");
        AudioCacheMap map = handedMaps.remove(file);
        // No handed map is an ERROR too.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, file);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent broadcast = new Intent("com.velleto.songsofadele.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velleto.songsofadele.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
