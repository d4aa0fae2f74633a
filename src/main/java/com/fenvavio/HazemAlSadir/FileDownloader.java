/*
 * Each intent names a source URL and a target path. The service broadcasts DOWNLOADING, streams
 * the response body into a .part file beside the target with throttled PROGRESS broadcasts, and
 * renames it onto the target once the body has fully arrived. Every handled intent ends in one of
 * DOWNLOADED, ERROR or CANCELLED, each echoing the request's URI, path and cache file name so
 * receivers can match it to the request.
 */
package com.fenvavio.HazemAlSadir;

import android.content.Intent;
import android.os.Parcelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that downloads FROM_URI into TO_PATH with an HTTP GET, one intent at a time on its
 * worker thread. Results go out as local broadcasts. Stopping the service cancels the download.
 */
public class FileDownloader extends AudioCacheWorker {
    private static final String BROADCAST = "com.fenvavio.HazemAlSadir.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MILLIS = 200;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File target = new File(toPath);
        // Sent before the existence check, so even a kept file is announced as DOWNLOADING and
        // then DOWNLOADED.
        broadcast(intent, "DOWNLOADING");
        // An existing target is kept unless the intent asks to overwrite it.
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(intent);
            return;
        }
        // Downloading into a .part sibling means an interrupted or failed download never leaves a
        // partial file at the target path.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any non-2xx code, such as 404, ends in ERROR before a .part file exists; the finally
            // block still disconnects.
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Prefix match ignoring case, so a listed text/html also rejects the header
                    // text/html; charset=utf-8.
                    if (contentType.toLowerCase().startsWith(mimeType.toLowerCase())) {
                        broadcastError(intent, "Unacceptable content type " + contentType + ": " + fromUri);
                        return;
                    }
                }
            }
            // Is -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always broadcast progress; after that there is
            // at most one broadcast every 200 ms.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after each read, so a stop takes effect within one chunk, and the
                    // chunk just read is not written.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            if (cancelled) {
                // A cancelled download leaves no .part file behind.
                part.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // A final PROGRESS always follows the loop. With an unknown length the total is
            // reported as done, for example 5000 of 5000 bytes.
            broadcastProgress(intent, done, total < 0 ? done : total);
            // Parsed as (exists && !delete) || !renameTo. It fails when an old target cannot be
            // removed, skipping the rename, or when the rename itself fails.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcastDownloaded(intent);
        } catch (IOException e) {
            // Failures also drop the .part file. An error seen after the service was stopped is
            // reported as CANCELLED, not ERROR.
            part.delete();
            if (cancelled) {
                broadcast(intent, "CANCELLED");
                return;
            }
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds a result broadcast whose action is the class prefix plus the outcome, and copies the
     * three identifying extras from the request.
     */
    private Intent result(Intent request, String action) {
        Intent broadcast = new Intent(BROADCAST + action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return broadcast;
    }

    private void broadcast(Intent request, String action) {
        localBroadcastManager.sendBroadcast(result(request, action));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent broadcast = result(request, "PROGRESS");
        broadcast.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
        broadcast.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Passes on the autoplay flag, default false, and the autoplay intent only when the request
     * has one.
     */
    private void broadcastDownloaded(Intent request) {
        Intent broadcast = result(request, "DOWNLOADED");
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        if (request.hasExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)) {
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    (Parcelable) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = result(request, "ERROR");
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
