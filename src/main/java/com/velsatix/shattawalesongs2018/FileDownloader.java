/*
 * Fetches the URI in FROM_URI over HttpURLConnection into the file at TO_PATH. Before writing, it
 * stops on an existing file unless OVERWRITE is set, on a non-2xx reply, and on a content type
 * listed in UNACCEPTABLE_MIME_TYPES. Every failure funnels into one ERROR broadcast carrying the
 * exception message. Each broadcast carries FROM_URI, and the IntentService handles queued intents
 * one after another.
 */
package com.velsatix.shattawalesongs2018;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time, off the main thread, and broadcasts DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.TO_PATH");
        File file = new File(toPath);
        // This check comes before any connection, so a file already at the path cancels the
        // download with no request made.
        if (!intent.getBooleanExtra("com.velsatix.shattawalesongs2018.extra.OVERWRITE", false) && file.exists()) {
            sendBroadcast(newBroadcast("CANCELLED", fromUri));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.velsatix.shattawalesongs2018.extra.ACCEPT_HEADER");
            // ACCEPT_HEADER is optional; without it, no Accept header is set here.
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // The message names the URI, so a 404 reads 'HTTP 404 for ' followed by the URI.
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " for " + fromUri);
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velsatix.shattawalesongs2018.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are dropped before comparing, so 'text/html; charset=utf-8' becomes
                // 'text/html', which also matches a listed 'TEXT/HTML'.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // DOWNLOADING is sent only once the response has passed every check.
            Intent downloading = newBroadcast("DOWNLOADING", fromUri);
            downloading.putExtra("com.velsatix.shattawalesongs2018.extra.TO_PATH", toPath);
            sendBroadcast(downloading);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                // A partly written file is removed before the error goes on to the outer catch, so
                // a failed copy leaves nothing at TO_PATH.
                file.delete();
                throw e;
            }
            Intent downloaded = newBroadcast("DOWNLOADED", fromUri);
            downloaded.putExtra("com.velsatix.shattawalesongs2018.extra.TO_PATH", toPath);
            // AUTOPLAY is passed through unchanged from the request.
            downloaded.putExtra("com.velsatix.shattawalesongs2018.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.velsatix.shattawalesongs2018.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        } catch (IOException e) {
            Intent error = newBroadcast("ERROR", fromUri);
            error.putExtra("com.velsatix.shattawalesongs2018.extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(error);
        } finally {
            // Runs on success and on every error. A malformed URL also ends up here, but it fails
            // before a connection exists, so connection is still null.
            if (connection != null) connection.disconnect();
        }
    }

    private Intent newBroadcast(String name, String fromUri) {
        Intent intent = new Intent("com.velsatix.shattawalesongs2018.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsatix.shattawalesongs2018.extra.FROM_URI", fromUri);
        return intent;
    }
}
