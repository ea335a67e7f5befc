/*
 * Runs one request at a time on the IntentService worker thread. It refuses an existing target
 * unless OVERWRITE is set, opens an HTTP connection with the ACCEPT_HEADER extra, and rejects
 * error codes and listed MIME types before streaming the body to the file. Every reply is built by
 * reply, which copies all of the request's extras, so a listener can match replies by FROM_URI or
 * TO_PATH.
 */
package com.fennorex.Craig.David.music;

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
 * Fetches FROM_URI into TO_PATH and answers with local FileDownloader broadcasts that carry the
 * request's extras: DOWNLOADING, PROGRESS as the body arrives, then DOWNLOADED or ERROR.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String from = intent.getStringExtra("com.example.Craig.David.music.extra.FROM_URI");
        File to = new File(intent.getStringExtra("com.example.Craig.David.music.extra.TO_PATH"));
        // DOWNLOADING goes out before any check, so a refused request still answers DOWNLOADING
        // and then ERROR.
        reply(intent, "DOWNLOADING");
        if (to.exists() && !intent.getBooleanExtra("com.example.Craig.David.music.extra.OVERWRITE", false)) {
            replyError(intent, "File already exists: " + to.getPath());
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.Craig.David.music.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Codes of 400 and above end the request before the target file is opened.
            if (code >= 400) {
                replyError(intent, "HTTP " + code + " for " + from);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> badTypes = intent.getStringArrayListExtra("com.example.Craig.David.music.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before comparing, so audio/mpeg; charset=x is checked as
            // audio/mpeg.
            if (type != null && badTypes != null && badTypes.contains(type.split(";")[0].trim())) {
                replyError(intent, "Unacceptable type " + type + " for " + from);
                return;
            }
            // This is -1 when the server sends no length, and it is then sent as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                // One PROGRESS broadcast goes out per buffer read, each on a copy of the request
                // so the byte counts never stay on the request itself. A read may return fewer
                // than 8192 bytes, so the number of broadcasts is not fixed.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    Intent progressIntent = new Intent(intent);
                    progressIntent.putExtra("com.example.Craig.David.music.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.example.Craig.David.music.extra.TOTAL_BYTES", total);
                    reply(progressIntent, "PROGRESS");
                }
            }
            reply(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Removes whatever is at TO_PATH, so no partly written file is left behind.
            to.delete();
            replyError(intent, e.toString());
        }
    }

    private void replyError(final Intent request, final String message) {
        // The message is added on a copy, leaving the request's extras unchanged for any later
        // reply.
        Intent errorIntent = new Intent(request);
        errorIntent.putExtra("com.example.Craig.David.music.extra.ERROR_MESSAGE", message);
        reply(errorIntent, "ERROR");
    }

    private void reply(final Intent request, final String what) {
        Intent broadcast = new Intent("com.example.Craig.David.music.FileDownloader.broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
