package com.mivorio.dev842139.app1023827;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a Shoutcast stream's status page, /7.html at the root of the stream's server, whose body
 * is "current,status,peak,max,unique,bitrate,song title", into a PlaylistItem.
 * On failure the listener gets onError(uri, code), with the uri as given to execute, then
 * onLoaded(PlaylistItem.empty()). Codes: -1 the uri gives no http(s) status URL, -2 a network or
 * I/O failure (worth a retry), -3 no status page there: the server refuses the connection or its
 * answer is no status page.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, PlaylistItem> {

    public interface LoadListener {
        void onLoaded(PlaylistItem item);

        void onError(String uri, int code);
    }

    private static final int MAX_BODY_CHARS = 8192;

    private final LoadListener listener;
    private String uri;
    private int errorCode;

    public ShoutcastInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistItem doInBackground(String... uris) {
        uri = uris[0];
        URL statusUrl;
        try {
            URL streamUrl = new URL(uri);
            if (!"http".equals(streamUrl.getProtocol()) && !"https".equals(streamUrl.getProtocol())) {
                errorCode = -1;
                return PlaylistItem.empty();
            }
            statusUrl = new URL(streamUrl, "/7.html");
        } catch (MalformedURLException e) {
            errorCode = -1;
            return PlaylistItem.empty();
        }
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // A server sends the status page to browsers and the audio to other clients.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return PlaylistItem.empty();
                }
                body = read(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (ConnectException e) {
            errorCode = -3;
            return PlaylistItem.empty();
        } catch (IOException e) {
            errorCode = -2;
            return PlaylistItem.empty();
        }
        // The song title may hold commas, so it takes the rest of the line.
        String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
        try {
            if (fields.length == 7) {
                return new PlaylistItem(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            }
        } catch (NumberFormatException e) {
            // not a status line
        }
        errorCode = -3;
        return PlaylistItem.empty();
    }

    private static String read(Reader reader) throws IOException {
        try {
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (body.length() < MAX_BODY_CHARS && (count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, count);
            }
            return body.toString();
        } finally {
            reader.close();
        }
    }

    @Override
    protected void onPostExecute(PlaylistItem item) {
        if (errorCode != 0) {
            listener.onError(uri, errorCode);
        }
        listener.onLoaded(item);
    }
}
