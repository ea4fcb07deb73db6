/*
 * Runs each queued download request on the IntentService worker thread, streaming the response
 * body into the target file and announcing each step with a local broadcast. Cancels arrive
 * through onStartCommand on the main thread and are kept in a synchronized set that the worker
 * checks before connecting and after every read. Each answer's action is the broadcast prefix plus
 * a step name, and it carries every extra of its request.
 */
package com.Prileto.fullalbum.dnd;

import android.app.IntentService;
import android.content.Intent;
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
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one URL per request, in order, with an HTTP GET. Every answer carries the request's
 * extras, so AudioCacheService can match it to its cache file and hand it to AudioCacheUpdater.
 * DOWNLOADING goes out first, PROGRESS while bytes arrive, then one of DOWNLOADED, CANCELLED or
 * ERROR; a cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.Prileto.fullalbum.dnd.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.Prileto.fullalbum.dnd.FileDownloader.broadcast.";
    private static final String EXTRA_ACCEPT_HEADER = "com.Prileto.fullalbum.dnd.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Prileto.fullalbum.dnd.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.Prileto.fullalbum.dnd.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Prileto.fullalbum.dnd.extra.TOTAL_BYTES";
    /**
     * A PROGRESS broadcast goes out each time this many more bytes have arrived.
     */
    private static final int PROGRESS_STEP = 16 * 1024;

    /**
     * URLs whose cancel arrived, queued or running. Written on the main thread by onStartCommand
     * and read by the worker.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * IntentService uses this name for its single worker thread, so downloads never overlap.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Cancel is handled here on the main thread, as PlaylistManager does, because onHandleIntent
     * would see it only after the running download ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (url != null)
                cancelledUrls.add(url);
        }
        // The cancel intent is still queued by the superclass, so onHandleIntent later receives it
        // and drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (url == null || toPath == null)
            return;
        // A cancel that came in while this request waited in the queue stops it before any
        // connection is opened. Removing the mark means a later request for the same URL runs
        // normally.
        if (cancelledUrls.remove(url)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // This call sends the request. Any code other than 200, including another 2xx, is an
            // error, and no file has been created yet.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, getString(R.string.download_http_error, code, url));
                return;
            }
            String type = connection.getContentType();
            // Parameters and case are dropped before the check, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg".
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error(intent, getString(R.string.download_unacceptable_type, mimeType, url));
                return;
            }

            // getContentLength gives -1 when the server sends no length, so PROGRESS may report a
            // total of -1.
            long total = connection.getContentLength();
            long received = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // The cancel is checked after each read returns, so at most one more buffer
                    // arrives after it. The stream is closed before the partial file is deleted.
                    if (cancelledUrls.remove(url)) {
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    // With full 8192-byte reads, a report goes out every second read, at 16384,
                    // 32768 bytes and so on.
                    if (received - reported >= PROGRESS_STEP) {
                        progress(intent, received, total);
                        reported = received;
                    }
                }
            }
            // Sent after every completed stream, so receivers see the final count even when the
            // last step was under PROGRESS_STEP.
            progress(intent, received, total);
            // Clears a cancel that arrived after the last read, so it cannot stop a later request
            // for the same URL.
            cancelledUrls.remove(url);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure in connecting, reading or writing removes the partly written file.
            file.delete();
            error(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns for HTTP errors, rejected types and
            // cancels.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void progress(Intent request, long received, long total) {
        Intent intent = answer(request, "PROGRESS");
        intent.putExtra(EXTRA_PROGRESS_BYTES, received);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void error(Intent request, String message) {
        Intent intent = answer(request, "ERROR");
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, name));
    }

    private static Intent answer(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every category on an intent must appear in a receiver's filter, so listeners have to
        // declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras keeps its source URL and target path on every answer.
        intent.putExtras(request);
        return intent;
    }
}
