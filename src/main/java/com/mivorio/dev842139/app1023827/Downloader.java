/*
 * Downloads a URL into a file, with the option to stop partway. open makes the request, following
 * up to five redirects and rejecting any status outside 2xx. download then checks the content
 * type, gives the listener the body's size and copies the body to the ".part" file in 8192-byte
 * reads, reporting progress as it goes. The listener's onProgress decides whether the copy goes
 * on. Whenever the method leaves without finishing the rename, whether by exception or by a stop,
 * the finally block deletes the ".part" file and leaves the target as it was.
 */
package com.mivorio.dev842139.app1023827;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP. The bytes go to a temporary file beside the target,
 * which is renamed over the target only when the whole body has arrived.
 */
public final class Downloader {

    public interface ProgressListener {
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    public static void download(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(url, acceptHeader);
        File temp = new File(target.getParentFile(), target.getName() + ".part");
        boolean done = false;
        try {
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Only the bare type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so
                // the unacceptable set must hold bare lowercase types.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " from " + url);
                }
            }
            long length = connection.getContentLength();
            // getContentLength is -1 when the server sends no length, so the listener gets 0 to
            // mean unknown.
            listener.setTotalBytes(length > 0 ? length : 0);
            int interval = listener.getProgressInterval();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // If each read fills the buffer and the interval is 20000, reports come at
                    // 24576, 49152 and so on; an interval of 0 or less reports after every read.
                    if (total - reported >= interval) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            // A stop returns normally, without an exception, while done is still
                            // false, so the finally block below deletes the partial file.
                            return;
                        }
                    }
                }
                // Reports the bytes read since the last report. With 30000 bytes and an interval
                // of 20000, there is one report at 24576 and this one at 30000. A stop here still
                // discards the complete file.
                if (total > reported && listener.onProgress(total)) {
                    return;
                }
            } finally {
                out.close();
                in.close();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
            done = true;
        } finally {
            connection.disconnect();
            if (!done) {
                temp.delete();
            }
        }
    }

    // Follows redirects, also between http and https, which HttpURLConnection won't do itself.
    private static HttpURLConnection open(String url, String acceptHeader) throws IOException {
        try {
            // Allows at most five requests. A 3xx response without a Location header is not
            // followed and fails the status check below.
            for (int redirects = 0; redirects < 5; redirects++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(false);
                if (acceptHeader != null) {
                    connection.setRequestProperty("Accept", acceptHeader);
                }
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                    // Resolves a relative Location against the URL just requested.
                    url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                    connection.disconnect();
                    continue;
                }
                if (code < 200 || code >= 300) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " from " + url);
                }
                return connection;
            }
            throw new IOException("Too many redirects from " + url);
        } catch (RuntimeException e) {
            // Wraps runtime failures such as the ClassCastException from a non-HTTP URL, so
            // callers only need to handle IOException.
            throw new IOException(e.getMessage(), e);
        }
    }
}
