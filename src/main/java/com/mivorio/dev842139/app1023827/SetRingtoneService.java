/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent checks
 * the extras, opens a source stream and hands it to save, then makes the new media store entry the
 * system default and sends a broadcast. save owns the input stream and closes it, and copy closes
 * the output it is given, so no stream outlives a request. On API 29 and above the file goes in
 * through the media store with IS_PENDING set while its bytes are written. Below that, it is
 * written into the public directory first and registered afterwards.
 */
package com.mivorio.dev842139.app1023827;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Copies a track (an asset under the playlist's audio folder, its cached download, or else a
 * download of it) into the shared media store as a ringtone, notification or alarm sound, makes it
 * that default, and tells the screens with a local RINGTONE_SET broadcast, or ERROR with
 * ERROR_MESSAGE; both carry RINGTONE_TYPE. Extras: AUDIO_ITEM (AudioItem), AUDIO_FOLDER (String,
 * may be null or ""), RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM).
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.mivorio.dev842139.app1023827.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev842139.app1023827.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev842139.app1023827.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev842139.app1023827.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev842139.app1023827.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.mivorio.dev842139.app1023827.extra.ERROR_MESSAGE";

    /**
     * Set in onCreate, which runs before any onHandleIntent. Its broadcasts stay inside this
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // 0 matches none of the three types, so a missing extra takes the ERROR path.
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        // Non-null only after a fresh download, so the finally block deletes that temporary file
        // and never a cached one.
        File download = null;
        Intent broadcast;
        try {
            // A live stream has no end to copy.
            if (item == null || item.type.isStream() || (type != RingtoneManager.TYPE_RINGTONE
                    && type != RingtoneManager.TYPE_NOTIFICATION && type != RingtoneManager.TYPE_ALARM)) {
                // Bad parameters throw IOException so that they share the ERROR broadcast with
                // real failures.
                throw new IOException(getString(R.string.error_invalid_parameters));
            }
            InputStream in;
            String cachedPath = AudioService.getCachedPath(item);
            // Sources are tried in this order: asset, cached copy, then a fresh download. An asset
            // with folder "tones" and uri "a.mp3" opens "tones/a.mp3". A null or "" folder opens
            // "a.mp3" from the assets root.
            if (item.isAsset()) {
                in = getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
            } else if (cachedPath != null) {
                in = new FileInputStream(cachedPath);
            } else {
                // A fixed name is enough because an IntentService handles only one intent at a
                // time.
                download = new File(getCacheDir(), "ringtone");
                // The file is read right after this call returns, so by then the download has
                // either finished or thrown.
                Downloader.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), new Downloader.ProgressListener() {
                    @Override
                    public int getProgressInterval() {
                        return 65536;
                    }

                    @Override
                    public boolean onProgress(long progressBytes) {
                        return false;
                    }

                    @Override
                    public void setTotalBytes(long totalBytes) {
                    }
                });
                in = new FileInputStream(download);
            }
            // save closes in, whether it succeeds or fails.
            Uri uri = save(item, type, in);
            // The default sound is set only after the media store has returned a uri for the copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast = new Intent(RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            broadcast = new Intent(ERROR);
            // The message may be null.
            broadcast.putExtra(ERROR_MESSAGE, e.getMessage());
        } finally {
            if (download != null) {
                //noinspection ResultOfMethodCallIgnored
                download.delete();
            }
        }
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, or this broadcast does not match
        // it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Both outcomes carry the type, so a screen can tell which sound was set or failed.
        broadcast.putExtra(RINGTONE_TYPE, type);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Adds the track to the media store with the flag of its type and returns its content uri.
     * Closes in.
     */
    private Uri save(AudioItem item, int type, InputStream in) throws IOException {
        try {
            // The extension is the text after the last dot. For example, "song.MP3" gives "mp3"
            // and then "audio/mpeg". A name without a dot is used whole as the extension.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
            // Only TYPE_ALARM reaches the last branch, since onHandleIntent rejects every other
            // type.
            String directory = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The platform only takes an audio type as a default sound.
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null && mimeType.startsWith("audio/")) ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Keeps the copy from being listed as a music track.
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            // RELATIVE_PATH and IS_PENDING exist from API 29 on.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // While IS_PENDING is 1, other apps cannot see the entry. It is cleared only after
                // the copy finishes.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }
            } else {
                // A failed mkdirs is ignored here and surfaces as an IOException from
                // FileOutputStream.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                copy(in, new FileOutputStream(path));
                values.put(MediaStore.MediaColumns.DATA, path);
                // Picks the internal or the external audio table from the path.
                Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                // An earlier copy of the same file gives way to this one.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = resolver.insert(table, values);
            }
            // Covers a null insert on either branch.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            return uri;
        } finally {
            // Runs even when the insert or the copy throws.
            in.close();
        }
    }

    /**
     * Closes out in every case but leaves in open, because save closes it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            // openOutputStream may return null. This check turns that into the same IOException
            // path.
            throw new IOException("No output stream");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
