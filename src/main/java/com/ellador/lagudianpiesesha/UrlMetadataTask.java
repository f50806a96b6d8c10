package com.ellador.lagudianpiesesha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page "/7.html", whose body is one line
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". A failed lookup is reported to onError with the stream's URL, then onResult gets
 * TrackInfo.empty(), so the screen shows what it knows.
 */
class UrlMetadataTask extends TrackLoadTask<String> {
    interface DownloadListener {
        void onResult(TrackInfo info);

        /**
         * errorCode is -1 when the page could not be read, -3 when it is not a status page.
         */
        void onError(String url, int errorCode);
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    UrlMetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
            } finally {
                connection.disconnect();
            }
            String[] fields = body.toString("ISO-8859-1").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                errorCode = -3;
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.listenerLimit = info.maxListeners;
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            errorCode = -3;
        } catch (IOException e) {
            errorCode = -1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = TrackInfo.empty();
        }
        listener.onResult(info);
    }
}
