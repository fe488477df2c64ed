/*
 * Reads one saved cache file into a fresh AudioCacheMap on the IntentService worker thread and
 * registers it in AudioCacheService under that filename. The outcome goes out as a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR, carrying back the filename and the
 * caller's MERGE_AND_DELETE flag.
 */
package com.velleto.songsofadele;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.velleto.songsofadele.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, file);
            // Registration comes only after load returns, so a file that fails halfway never
            // replaces the registered map.
            AudioCacheService.registerCacheMap(file, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.velleto.songsofadele.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velleto.songsofadele.extra.FILENAME", file);
        broadcast.putExtra("com.velleto.songsofadele.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.velleto.songsofadele.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
