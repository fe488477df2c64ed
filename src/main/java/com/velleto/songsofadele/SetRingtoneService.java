/*
 * Copies one track into the public Ringtones, Notifications or Alarms folder, chosen by the
 * requested RingtoneManager type. It registers the copy in MediaStore, with only the flag matching
 * that type set, and makes it the default sound of that type. onHandleIntent runs on the
 * IntentService worker thread: open picks the source (an app asset, an http(s) url or a local
 * file) and copy streams it to disk. Any IOException or RuntimeException on the way becomes an
 * ERROR broadcast holding the exception text. Success becomes a RINGTONE_SET broadcast carrying
 * the type and the new content uri.
 */
package com.velleto.songsofadele;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type. The outcome goes out as a local RINGTONE_SET or
 * ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{

    public SetRingtoneService()
    {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.velleto.songsofadele.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.velleto.songsofadele.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means the ringtone.
        int type = intent.getIntExtra("com.velleto.songsofadele.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try
        {
            String directory;
            // TYPE_RINGTONE and any type that is neither notification nor alarm both land in the
            // Ringtones folder.
            switch (type)
            {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;

                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;

                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is not checked, because mkdirs also returns false when the folder already
            // exists; a folder that truly cannot be made shows up when the output file is opened,
            // as an IOException.
            dir.mkdirs();
            // The file keeps the last segment of the track's url, so a url ending in
            // tones/bell.mp3 gives bell.mp3, and an existing file of that name is overwritten.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            copy(open(item, folder), file);

            String path = file.getAbsolutePath();
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // getContentUriForPath picks the media table that matches the path's storage; a null
            // uri means the row was not added and is reported as an error.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            if (uri == null) throw new IOException("Unable to add " + path + " to the media store");

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("com.velleto.songsofadele.SetRingtoneService.RINGTONE_SET");
            result.putExtra("com.velleto.songsofadele.SetRingtoneService.RINGTONE_TYPE", type);
            result.putExtra("com.velleto.songsofadele.SetRingtoneService.URI", uri.toString());
        }
        catch (IOException | RuntimeException e)
        {
            result = new Intent("com.velleto.songsofadele.SetRingtoneService.ERROR");
            result.putExtra("com.velleto.songsofadele.SetRingtoneService.ERROR_MESSAGE", e.toString());
        }
        // LocalBroadcastManager matches categories, so only receivers whose filters include
        // CATEGORY_DEFAULT get either result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is read from the playlist's asset folder; otherwise the url is a file path, a
     * file:// uri or an http(s) url.
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // Assets are looked up by the item within the given folder, not by url.
        if (item.isAsset())
        {
            return getAssets().open(item.assetPath(folder));
        }
        Uri uri = Uri.parse(item.url);
        // The scheme test ignores case, so HTTP and https both take the network path.
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(item.url).openConnection();
            // HttpURLConnection throws an IOException here for an error response, which ends in
            // the ERROR broadcast.
            return connection.getInputStream();
        }
        return new FileInputStream("file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : item.url);
    }

    /**
     * Streams in to file in 8 KB chunks, writing only the count each read returns; the nested
     * finally blocks close out first and then in, and in is closed even when the output file
     * cannot be created.
     */
    private static void copy(InputStream in, File file) throws IOException
    {
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }
}
