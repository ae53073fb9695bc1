/*
 * Tests the background tasks that fetch track details and the service that installs an alarm
 * sound, all under Robolectric. Each task test starts a task through run, which waits for it and
 * then lets queued main-thread work run, so the callback has filled the one-slot result array
 * before any assertion. The stream tests use a local TestServer. The tag tests register canned
 * metadata with the shadowed MediaMetadataRetriever. The ringtone tests drive SetRingtoneService
 * directly and collect its local broadcasts.
 */
package com.mivorio.dev693396.app725108;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Asset folder that holds the bundled tones; it is also passed to the service as its audio
     * folder.
     */
    private static final String FOLDER = "Audio244581/playlist_725108_693396_244581";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One slot that every callback writes into, so each test asserts only on the most recent
     * outcome; JUnit builds a new instance for each test, so the slot never carries over between
     * tests.
     */
    private final Object[] result = new Object[1];

    /**
     * get blocks until the background work ends. Idling the main looper then runs whatever the
     * task posted to the main thread, such as its callback, before the caller asserts.
     */
    private void run(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback() {
        @Override
        public void onTrackInfoReady(TrackMetadata metadata) {
            result[0] = metadata;
        }

        @Override
        public void onTrackInfoFailed(String html) {
            // Despite the parameter name, the test at 80 shows that this receives the stream URL
            // itself when the status page can't be read.
            result[0] = html;
        }
    };

    @Test
    public void readsALiveStreamsStatusPage() throws Exception {
        // Going by the assertions, the fields come in this order: current, status, peak, max,
        // unique, bitrate, title. The title keeps its own comma, so everything after the sixth
        // comma is the title.
        byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>".getBytes(StandardCharsets.UTF_8);
        // The server answers only /7.html, yet the task is given "/", so it must resolve the
        // status page relative to that base.
        try (TestServer server = new TestServer("/7.html", 200, "text/html", page)) {
            run(new LiveStreamInfoTask(streamCallback).execute(server.url("/")));
        }
        TrackMetadata metadata = (TrackMetadata) result[0];
        assertEquals(1, metadata.status);
        assertEquals(12, metadata.currentListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getStreamTitle());
    }

    @Test
    public void anUnreachableStatusPageHandsBackTheStream() throws Exception {
        // Only /other is served, so the status page request fails and the failure path is taken.
        try (TestServer server = new TestServer("/other", 200, "text/html", new byte[0])) {
            String stream = server.url("/stream");
            run(new LiveStreamInfoTask(streamCallback).execute(stream));
            assertEquals(stream, result[0]);
        }
    }

    private final MetadataCallback tagCallback = info -> result[0] = info;
    /**
     * Writes a marker string, so a failure can't be mistaken for an empty TrackInfo.
     */
    private final Runnable failure = () -> result[0] = "failed";

    @Test
    public void readsTheTagsOfABundledFileOrEmptyOnes() throws Exception {
        AssetFileDescriptor descriptor = context.getAssets().openFd(FOLDER + "/tone_a.wav");
        // Shadow metadata is looked up by data source, so it is keyed with the same descriptor,
        // offset and length that the task hands to the retriever.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        run(new AssetInfoTask(tagCallback, failure).execute(descriptor));
        TrackInfo info = (TrackInfo) result[0];
        assertEquals("The Tones", info.artist);
        assertEquals("2026", info.year);
        // A tag that has no value set comes back as an empty string, not null.
        assertEquals("", info.album);

        // No metadata is registered for tone_c, so every field is expected to be empty.
        run(new AssetInfoTask(tagCallback, failure).execute(context.getAssets().openFd(FOLDER + "/tone_c.wav")));
        info = (TrackInfo) result[0];
        assertEquals("", info.artist);
        assertEquals("", info.title);
    }

    @Test
    public void readsTheTagsOfARemoteFileOrFails() throws Exception {
        String url = "http://127.0.0.1/episode.mp3";
        // The key pairs the URL with an empty header map, matching how the task is expected to
        // open the remote source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, Collections.emptyMap()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Cast");
        run(new StreamInfoTask(tagCallback, failure).execute(url));
        assertEquals("The Cast", ((TrackInfo) result[0]).album);

        String broken = "http://127.0.0.1/broken.mp3";
        // With this exception registered, opening the source throws, and the task must run the
        // failure runnable.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, Collections.emptyMap()),
                new IllegalArgumentException("unreadable"));
        run(new StreamInfoTask(tagCallback, failure).execute(broken));
        assertEquals("failed", result[0]);
    }

    private List<Intent> setRingtone(AudioItem item) {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev693396.app725108.SetRingtoneService.ERROR");
        // The filter also carries the default category, so broadcasts that include it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.mivorio.dev693396.app725108.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev693396.app725108.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // handleIntent runs the service's work on the test thread, and the idle that follows
        // delivers the local broadcasts it queued.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    @Test
    public void setsABundledTrackAsTheAlarmSound() throws Exception {
        List<Intent> broadcasts = setRingtone(PlaylistTest.screenPlaylist(context).getItem(0));
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0).getAction().endsWith("RINGTONE_SET"));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertNotNull(uri);
        try (java.io.InputStream copy = context.getContentResolver().openInputStream(uri)) {
            // 8044 is the expected byte length of the stored copy, so the whole track must have
            // been copied.
            assertEquals(8044, copy.readAllBytes().length);
        }
        assertEquals(broadcasts.get(0).getStringExtra("com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_URI"), uri.toString());
    }

    @Test
    public void aTrackThatCantBeCopiedIsAnError() {
        // No asset named missing.wav exists, so the copy fails; the service should send ERROR and
        // leave the alarm default unset.
        List<Intent> broadcasts = setRingtone(new AudioItem("Gone", null, "missing.wav", AudioItem.Type.ASSET));
        assertTrue(broadcasts.get(0).getAction().endsWith("ERROR"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
