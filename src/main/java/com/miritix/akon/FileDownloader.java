/*
 * Runs each download request on IntentService's single worker thread, in arrival order, and
 * answers every step with a local broadcast built by reply. Cancels skip that queue:
 * onStartCommand records the URI in the shared cancelled set on the main thread. The mark is then
 * used up by the download loop, by a later queued request or by the queued CANCEL itself, so each
 * cancel yields one CANCELLED at most. The file at TO_PATH is written in place and deleted on
 * cancel or failure.
 */
package com.miritix.akon;

import android.app.IntentService;
import android.content.Context;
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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. It broadcasts DOWNLOADING, then
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES) at most twice a second, then DOWNLOADED, CANCELLED or
 * ERROR (with ERROR_MESSAGE); every broadcast carries the request's extras. An answer whose
 * content type is in UNACCEPTABLE_MIME_TYPES is refused. Without OVERWRITE an existing file
 * counts as downloaded. The CANCEL action stops the download of its FROM_URI, whether running
 * or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.miritix.akon.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.miritix.akon.extra.FROM_URI";

    /**
     * URIs whose cancel request arrived; a download takes its URI out when it stops for it, and
     * the queued CANCEL request itself takes out a URI that no download took.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here at once, since the worker thread may be busy with the download it
     * cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // Every intent, CANCEL included, is then queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Still noted: no download took it, so the URI was neither running nor queued.
            if (this.cancelled.remove(uri)) broadcast("CANCELLED", intent);
            return;
        }
        // A request that was queued before its cancel came ends here without touching the network.
        if (this.cancelled.remove(uri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File file = new File(intent.getStringExtra("com.miritix.akon.extra.TO_PATH"));
        // An existing file is reported as DOWNLOADED without checking its size or content.
        if (!intent.getBooleanExtra("com.miritix.akon.extra.OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Waits up to 15 s to connect and up to 30 s for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.miritix.akon.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any status other than 200, including 206 or a redirect that was not followed,
            // becomes an ERROR whose message reads like "HTTP 404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, so "Text/HTML; charset=UTF-8" compares as
            // "text/html"; a missing type compares as the empty string.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.miritix.akon.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // Sent only once the status and type checks pass, so a refused answer goes straight to
            // ERROR.
            broadcast("DOWNLOADING", intent);
            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES is then -1.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk report at once; later reports come 500 ms or
            // more apart.
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // A cancel is noticed only after the next read returns, which can take up to
                    // the 30 s read timeout.
                    if (this.cancelled.remove(uri)) {
                        out.close();
                        file.delete();
                        broadcast("CANCELLED", intent);
                        // Returning here still runs both finally blocks, so the streams are closed
                        // again and the connection is dropped.
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        Intent progress = new Intent("com.miritix.akon.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.miritix.akon.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.miritix.akon.extra.TOTAL_BYTES", total);
                        send(progress, intent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // Every failure, even one before any byte was written, deletes the file at TO_PATH;
            // with OVERWRITE this removes the earlier copy too. A malformed URI also ends here, as
            // a MalformedURLException.
            file.delete();
            Intent error = new Intent("com.miritix.akon.FileDownloader.broadcast.ERROR");
            // Falls back to toString so ERROR_MESSAGE is never null.
            error.putExtra("com.miritix.akon.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            send(error, intent);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcast(String name, Intent request) {
        send(new Intent("com.miritix.akon.FileDownloader.broadcast." + name), request);
    }

    private void send(Intent broadcast, Intent request) {
        reply(this, broadcast, request);
    }

    /**
     * Sends the broadcast locally with the request's extras echoed. The request's extras are
     * added first, so the broadcast's own extras win. The cache services answer through this.
     */
    static void reply(Context context, Intent broadcast, Intent request) {
        Intent reply = new Intent(broadcast.getAction()).putExtras(request).putExtras(broadcast);
        // Receivers' filters must list CATEGORY_DEFAULT, since an intent matches only when each of
        // its categories is in the filter.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }
}
