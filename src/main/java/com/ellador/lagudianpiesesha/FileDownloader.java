/*
 * Runs each request on the IntentService's single worker thread. It connects, rejects non-2xx
 * replies and unwanted content types, streams the body into a sibling .part file with throttled
 * progress, then renames that file into place. The cancelled set is the only state shared between
 * threads: onStartCommand adds to it on the main thread, and the download loop polls it between
 * chunks. Each CANCEL intent is also queued behind the download it targets, so its own turn in
 * onHandleIntent clears the flag.
 */
package com.ellador.lagudianpiesesha;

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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Every broadcast carries the
 * request's extras back, with DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, -1 when the
 * server gives no length), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). CANCEL is caught
 * in onStartCommand, on the main thread, so it reaches a download that is running or queued.
 */
public class FileDownloader extends IntentService {
    /**
     * Every extra key is this prefix plus a name, for example EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.ellador.lagudianpiesesha.extra.";
    private static final String CANCEL = "com.ellador.lagudianpiesesha.FileDownloader.action.CANCEL";

    /**
     * The set is concurrent because the main thread and the worker thread both touch it. It is
     * keyed by URL, so every download of that URL handled before the CANCEL intent is stopped.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is set as soon as the intent is delivered, before any queued work runs.
        if (intent != null && CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        // super queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // The cancel request comes after the download it stops, so the flag is done with here.
        if (CANCEL.equals(intent.getAction())) {
            cancelled.remove(uri);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Bytes go to the .part file first, so TO_PATH only ever receives a complete download.
        File part = new File(file.getPath() + ".part");
        // DOWNLOADING is sent before connecting, so even a request that then fails reports it
        // first.
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (intent.hasExtra(EXTRA + "ACCEPT_HEADER"))
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division picks the status class: 404 gives 4 and becomes an ERROR, while 204
            // gives 2 and goes on.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The reply type is lower-cased and compared by prefix, so "text/html; charset=UTF-8"
            // matches an entry "text/html". Entries must be lower case to match.
            if (type != null && unacceptable != null)
                for (String mime : unacceptable)
                    if (type.toLowerCase(Locale.US).startsWith(mime))
                        throw new IOException("Unacceptable type " + type);
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk report progress at once.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The flag is checked after a read and before its write, so the chunk read
                    // after a cancel is dropped.
                    if (cancelled.contains(uri))
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    // At most one PROGRESS every 500 ms; the last bytes may get none before
                    // DOWNLOADED.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        // The request is copied, so the added extras do not reach the other
                        // broadcasts.
                        broadcast("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                // The stream is closed before the file is renamed or deleted, so all written bytes
                // are in it.
                out.close();
            }
            if (cancelled.contains(uri)) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if (part.renameTo(file)) {
                broadcast("DOWNLOADED", intent);
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // Any IOException, HTTP and type rejections included, removes the partial file.
            part.delete();
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The action is the broadcast prefix plus the result, for example ".broadcast.DOWNLOADED".
     * IntentFilter requires every category of the intent, so receivers must list CATEGORY_DEFAULT.
     */
    private void broadcast(String result, Intent request) {
        Intent intent = new Intent("com.ellador.lagudianpiesesha.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
