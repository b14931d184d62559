/*
 * Exercises ShoutcastInfoTask against a StreamServer on a free local port, which serves a status
 * line from a temp file and the bytes of stubs/stream.wav. FileInfoTask runs against tags
 * registered on Robolectric's MediaMetadataRetriever shadow, and SetRingtoneService against the
 * shadow content resolver. Each AsyncTask is awaited with get(), then the main looper is idled so
 * its result callbacks run before the asserts.
 */
package com.mivorio.dev842139.app1023827;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private File statusFile;
    private StreamServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // The test writes this file to set what the server reports as the stream status.
        statusFile = File.createTempFile("stream-status", ".txt");
        // Port 0 lets the server take any free port; base is built from the one it got.
        server = StreamServer.start(0, statusFile, new File("stubs/stream.wav"));
        base = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        // Runs after each test, including one that already stopped the server itself.
        server.stop();
        statusFile.delete();
    }

    /** Runs a ShoutcastInfoTask to its callbacks; returns the error (uri, code) if any, then the item. */
    private List<Object> fetch(String uri) throws Exception {
        // Records callbacks in order: an error adds the uri then the code, a result adds the item.
        final List<Object> calls = new ArrayList<>();
        new ShoutcastInfoTask(new ShoutcastInfoTask.LoadListener() {
            @Override
            public void onLoaded(PlaylistItem item) {
                calls.add(item);
            }

            @Override
            public void onError(String uri, int code) {
                calls.add(uri);
                calls.add(code);
            }
        }).execute(uri).get();
        // get() only waits for the background work; idling lets the posted callbacks run.
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void shoutcastTaskParsesTheStatusPage() throws Exception {
        // Seven comma-separated fields; the title keeps its inner comma and &amp; comes out as &,
        // so parsing stops splitting after the sixth field.
        Files.write(statusFile.toPath(), "5,1,12,100,9,128,Artist, Song &amp; More\n".getBytes(StandardCharsets.UTF_8));
        List<Object> calls = fetch(base + "/;stream.mp3");
        assertEquals(1, calls.size());
        PlaylistItem item = (PlaylistItem) calls.get(0);
        // Fields map in order to current, status, peak, max and unique listeners and then bitrate,
        // e.g. 5 current and 128 bitrate.
        assertEquals("5 1 12 100 9 128 Artist, Song & More", item.currentListeners + " " + item.streamStatus + " "
                + item.peakListeners + " " + item.maxListeners + " " + item.uniqueListeners + " " + item.bitrate + " " + item.getSongTitle());
    }

    @Test
    public void shoutcastTaskReportsTheUriAndCodeThenTheEmptyItem() throws Exception {
        // A status line that cannot be parsed gives code -3.
        Files.write(statusFile.toPath(), "offline\n".getBytes(StandardCharsets.UTF_8));
        String stream = base + "/stream";
        assertCalls(fetch(stream), stream, -3);
        // An rtsp uri gives -1.
        assertCalls(fetch("rtsp://127.0.0.1/stream"), "rtsp://127.0.0.1/stream", -1);
        server.stop();
        // With the server stopped, the failed connection also reports -3.
        assertCalls(fetch(stream), stream, -3);
    }

    /**
     * Each failure yields exactly three calls: onError with the uri and code, then onLoaded with
     * the shared PlaylistItem.empty() instance.
     */
    private static void assertCalls(List<Object> calls, String uri, int code) {
        assertEquals(3, calls.size());
        assertEquals(uri, calls.get(0));
        assertEquals(code, calls.get(1));
        assertSame(PlaylistItem.empty(), calls.get(2));
    }

    @Test
    public void fileInfoTaskReadsTagsAndGivesEmptyTagsOnFailure() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("http://music/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Setting bad.mp3 as a data source throws IllegalArgumentException inside the task.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://music/bad.mp3"), new IllegalArgumentException());
        final List<AudioItemInfo> infos = new ArrayList<>();
        FileInfoTask.Callback callback = new FileInfoTask.Callback() {
            @Override
            public void complete(AudioItemInfo info) {
                infos.add(info);
            }
        };
        new FileInfoTask(callback).execute("http://music/a.mp3").get();
        new FileInfoTask(callback).execute("http://music/bad.mp3").get();
        shadowOf(Looper.getMainLooper()).idle();
        // An unset tag comes back as an empty string, not null, so a.mp3 reads Artist||1999 with
        // no album and the failed file reads ||.
        assertEquals("Artist||1999", infos.get(0).artist + "|" + infos.get(0).album + "|" + infos.get(0).year);
        assertEquals("||", infos.get(1).artist + "|" + infos.get(1).album + "|" + infos.get(1).year);
    }

    @Test
    public void setRingtoneServiceStoresTheTrackAndSetsTheDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<Intent> broadcasts = new ArrayList<>();
        // Receives both outcomes; CATEGORY_DEFAULT lets replies carrying that category match.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // The first insert into the external audio table is expected to return this uri, and bytes
        // written to it are captured in stored.
        Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        resolver.registerOutputStream(expected, stored);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        // A remote WAV served by the local server, set as the alarm tone.
        service.onHandleIntent(new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(base + "/tone.wav", "Tone", "", null, null, null, AudioItem.TrackType.REMOTE))
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        // A STREAM item as ringtone, which must end in the ERROR broadcast and add no second row.
        service.onHandleIntent(new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(base + "/stream", "Radio", "", null, null, null, AudioItem.TrackType.STREAM))
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        shadowOf(Looper.getMainLooper()).idle();

        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        // Only the flag for the requested type, alarm, is true in the inserted row.
        assertEquals("true false false", row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM) + " "
                + row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE) + " " + row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The downloaded bytes written to the new row equal the server's file.
        assertArrayEquals(Files.readAllBytes(new File("stubs/stream.wav").toPath()), stored.toByteArray());
        // The alarm default now points at the inserted row's uri.
        assertEquals(expected.toString(), Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0).getAction());
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(1).getAction());
        assertEquals(1, resolver.getInsertStatements().size());
    }
}
