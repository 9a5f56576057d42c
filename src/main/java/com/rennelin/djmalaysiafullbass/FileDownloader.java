package com.rennelin.djmalaysiafullbass;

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
import java.util.Locale;

/**
 * This service fetches FROM_URI over HTTP into TO_PATH, one request at a time on its worker
 * thread. It broadcasts DOWNLOADING, PROGRESS and DOWNLOADED, or ERROR with ERROR_MESSAGE, and
 * every broadcast carries the extras of the request.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.TO_PATH"));
        String acceptHeader = intent.getStringExtra("com.rennelin.djmalaysiafullbass.extra.ACCEPT_HEADER");
        ArrayList<String> badMimeTypes = intent.getStringArrayListExtra("com.rennelin.djmalaysiafullbass.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // The MIME type is the content type without its parameters, as in "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            if (contentType != null && badMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (badMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType);
                }
            }
            long totalBytes = connection.getContentLength();
            broadcast(intent, "com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.DOWNLOADING");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try {
                byte[] buffer = new byte[64 * 1024];
                long progressBytes = 0;
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = createBroadcast(intent, "com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.rennelin.djmalaysiafullbass.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.rennelin.djmalaysiafullbass.extra.TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
                complete = true;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    // A partial file must not pass for a downloaded one.
                    file.delete();
                }
            }
            broadcast(intent, "com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException e) {
            Intent error = createBroadcast(intent, "com.rennelin.djmalaysiafullbass.FileDownloader.broadcast.ERROR");
            error.putExtra("com.rennelin.djmalaysiafullbass.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent createBroadcast(Intent request, String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request.getExtras());
        return broadcastIntent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, action));
    }
}
