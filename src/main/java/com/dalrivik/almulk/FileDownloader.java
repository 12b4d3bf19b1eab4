/*
 * Each request runs on the IntentService's worker thread, so later requests queue behind it. It
 * opens an HTTP connection and rejects a non-2xx status or a listed MIME type before creating the
 * file, then copies the body to TO_PATH while throttling progress broadcasts. Every IOException,
 * from connecting to writing, lands in one catch that deletes the file and sends ERROR.
 */
package com.dalrivik.almulk;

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

/**
 * Fetches FROM_URI into TO_PATH on a worker thread, one request at a time, and tells how it goes
 * with local broadcasts that carry the request's extras: DOWNLOADING when the transfer starts,
 * PROGRESS now and then, DOWNLOADED once the whole body is at TO_PATH, and ERROR with
 * ERROR_MESSAGE, leaving no file at TO_PATH, when it fails.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.dalrivik.almulk.extra.TO_PATH"));
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(intent.getStringExtra("com.dalrivik.almulk.extra.FROM_URI")).openConnection();
            try {
                connection.setRequestProperty("Accept", intent.getStringExtra("com.dalrivik.almulk.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Integer division keeps the hundreds digit: 200 and 206 give 2 and pass, while
                // 404 gives 4 and throws a message starting HTTP 404.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                // A type such as "text/html; charset=utf-8" is compared without its parameters.
                String type = connection.getContentType();
                ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.dalrivik.almulk.extra.UNACCEPTABLE_MIME_TYPES");
                // A missing Content-Type or no UNACCEPTABLE_MIME_TYPES extra lets every type
                // through; the check runs before the file is opened, so a rejected answer never
                // creates TO_PATH.
                if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable type " + type);
                }
                // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                broadcast("com.dalrivik.almulk.FileDownloader.broadcast.DOWNLOADING", intent);
                // FileOutputStream creates or truncates TO_PATH; both streams close before the
                // finally block disconnects.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long bytes = 0;
                    long lastProgressTime = 0;
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // The first block and then one block in half a second are reported.
                        long now = System.currentTimeMillis();
                        if (now - lastProgressTime >= 500) {
                            lastProgressTime = now;
                            // Copying the request keeps FROM_URI, TO_PATH and the other extras on
                            // each progress broadcast.
                            Intent progress = new Intent(intent);
                            progress.putExtra("com.dalrivik.almulk.extra.PROGRESS_BYTES", bytes);
                            progress.putExtra("com.dalrivik.almulk.extra.TOTAL_BYTES", total);
                            broadcast("com.dalrivik.almulk.FileDownloader.broadcast.PROGRESS", progress);
                        }
                    }
                }
            }
            finally {
                connection.disconnect();
            }
            // Sent only after the streams have closed and the connection has ended, so the whole
            // body is in the file when listeners hear of it.
            broadcast("com.dalrivik.almulk.FileDownloader.broadcast.DOWNLOADED", intent);
        }
        catch (IOException e) {
            // Removes a partly written file; if the file was never created, delete just returns
            // false.
            file.delete();
            Intent error = new Intent(intent);
            // toString gives the class and the message, e.g. java.io.IOException: HTTP 404
            // followed by the server's reason.
            error.putExtra("com.dalrivik.almulk.extra.ERROR_MESSAGE", e.toString());
            broadcast("com.dalrivik.almulk.FileDownloader.broadcast.ERROR", error);
        }
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
