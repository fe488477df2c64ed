/*
 * Requests without an action queue up and run one at a time through onHandleIntent into download.
 * download broadcasts DOWNLOADING, then PROGRESS while reading, and ends with ERROR, CANCELLED or
 * DOWNLOADED when it stops at one of its checks or on an IOException. The only state shared across
 * threads is cancelledUris: the main thread adds marks, and the worker reads and removes them.
 * localBroadcastManager is set in onCreate, which the service runs before any intent is handled.
 */
package com.velleto.songsofadele;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on its worker thread, one intent at a time, and reports
 * through local broadcasts. The CANCEL action marks a uri on the main thread; the worker checks
 * the mark between read chunks.
 */
public class FileDownloader extends IntentService {
    /**
     * Uris marked by CANCEL. onStartCommand adds on the main thread; the worker removes a uri's
     * mark when its download ends.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Set once in onCreate and used by every broadcast from the worker.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent still goes to super, which stops the service once the queue is done;
        // onHandleIntent ignores it.
        if (intent != null && "com.velleto.songsofadele.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // onStartCommand runs on the main thread even while the worker is inside a download,
            // so the read loop sees the mark at its next chunk. A mark set while the uri's request
            // still waits in the queue cancels that request at its first chunk.
            String fromUri = intent.getStringExtra("com.velleto.songsofadele.extra.FROM_URI");
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A download request is an intent with no action; an intent with any action does nothing
        // on the worker.
        if (intent != null && intent.getAction() == null) {
            download(intent);
        }
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.velleto.songsofadele.extra.FROM_URI");
        String toPath = request.getStringExtra("com.velleto.songsofadele.extra.TO_PATH");
        File toFile = new File(toPath);
        HttpURLConnection connection = null;
        // Turns true only once the output file is open, so the catch block knows whether the file
        // at toPath was touched.
        boolean writing = false;
        try {
            Intent downloading = newBroadcast("DOWNLOADING", request);
            downloading.putExtra("com.velleto.songsofadele.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(downloading);

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A connect wait past 15 s or a read wait past 30 s throws SocketTimeoutException, an
            // IOException, which ends as an ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.velleto.songsofadele.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any 2xx code passes; for a 404 the ERROR message is formatted from 404 and the
            // server's reason text.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                sendError(request, getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.velleto.songsofadele.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Prefix match, so an entry "text/html" also rejects "text/html;
                    // charset=utf-8".
                    if (contentType.startsWith(mimeType)) {
                        sendError(request, getString(R.string.download_error_content_type, contentType));
                        return;
                    }
                }
            }

            // 0 when the server sends no length, the receiver's default.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long bytesRead = 0;
            long lastProgressTime = -1;
            boolean cancelled = false;
            // Missing parent folders are made; if that fails, the FileOutputStream below throws
            // FileNotFoundException, which the catch handles.
            toFile.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            // FileOutputStream has created or emptied the file by now, so a failure from here on
            // must delete it.
            writing = true;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so once cancelled the chunk
                    // read last is not written.
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    // The first chunk, then at most two progress broadcasts a second: each one
                    // updates a notification.
                    long now = SystemClock.elapsedRealtime();
                    // Example: chunks arriving at 0, 200, 499 and 500 ms send PROGRESS at 0 and
                    // 500 only. The final byte count may never appear in a PROGRESS; DOWNLOADED
                    // follows instead.
                    if (lastProgressTime < 0 || now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = newBroadcast("PROGRESS", request);
                        progress.putExtra("com.velleto.songsofadele.extra.PROGRESS_BYTES", bytesRead);
                        progress.putExtra("com.velleto.songsofadele.extra.TOTAL_BYTES", totalBytes);
                        progress.putExtra("com.velleto.songsofadele.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled file is partial, so it is removed; the CANCELLED broadcast carries
                // no TO_PATH.
                toFile.delete();
                localBroadcastManager.sendBroadcast(newBroadcast("CANCELLED", request));
                return;
            }
            Intent downloaded = newBroadcast("DOWNLOADED", request);
            downloaded.putExtra("com.velleto.songsofadele.extra.TO_PATH", toPath);
            // DOWNLOADED always carries AUTOPLAY, false when the request had none; AUTOPLAY_INTENT
            // is copied only when the request had one.
            downloaded.putExtra("com.velleto.songsofadele.extra.AUTOPLAY", request.getBooleanExtra("com.velleto.songsofadele.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = request.getParcelableExtra("com.velleto.songsofadele.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                downloaded.putExtra("com.velleto.songsofadele.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            localBroadcastManager.sendBroadcast(downloaded);
        } catch (IOException e) {
            // Only a partial file of this download is removed, not an older copy at the path.
            if (writing) {
                toFile.delete();
            }
            sendError(request, getString(R.string.download_error_io, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Dropping the mark here keeps a CANCEL aimed at this download from also cancelling a
            // later request for the same uri.
            cancelledUris.remove(fromUri);
        }
    }

    /**
     * A FileDownloader broadcast carrying FROM_URI and AUDIO_CACHE_FILENAME as the request gave
     * them.
     */
    private Intent newBroadcast(String event, Intent request) {
        // Event "PROGRESS" gives the action
        // com.velleto.songsofadele.FileDownloader.broadcast.PROGRESS, with the default category
        // added.
        Intent intent = new Intent("com.velleto.songsofadele.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velleto.songsofadele.extra.FROM_URI", request.getStringExtra("com.velleto.songsofadele.extra.FROM_URI"));
        intent.putExtra("com.velleto.songsofadele.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.velleto.songsofadele.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    /**
     * ERROR carries the message and the two request extras from newBroadcast, but not TO_PATH.
     */
    private void sendError(Intent request, String message) {
        Intent error = newBroadcast("ERROR", request);
        error.putExtra("com.velleto.songsofadele.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(error);
    }
}
