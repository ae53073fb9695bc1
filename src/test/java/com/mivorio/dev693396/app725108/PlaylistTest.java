/*
 * Checks Playlist and its helpers. PlaylistExpander builds track lists from resource arrays or
 * parallel string arrays, fetching feed entries over HTTP from a local TestServer. moveNext and
 * movePrevious are driven under each repeat and shuffle mode, and PlaylistLoader round-trips a
 * playlist through a JSON file. screenPlaylist is the shared three-track fixture that
 * AudioServiceTest and PlaylistManagerTest also use.
 */
package com.mivorio.dev693396.app725108;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mivorio.dev693396.app725108.Playlist.AdvanceReason;
import com.mivorio.dev693396.app725108.Playlist.PlaylistExpander;
import com.mivorio.dev693396.app725108.Playlist.PlaylistLoader;
import com.mivorio.dev693396.app725108.Playlist.PlaylistOrder;
import com.mivorio.dev693396.app725108.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The feed has one item with an audio enclosure and one without. The expansion test expects
     * only the enclosure item to become a track, alongside the asset entry.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
            + "<title>Test Cast</title><link>http://127.0.0.1/cast</link><description>A feed</description>"
            + "<itunes:author>Host</itunes:author><image><url>http://127.0.0.1/cover.png</url></image>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>No audio</title></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The path is set before addTracks, and the playlist's folder is the asset directory the
     * tracks are opened from.
     */
    static Playlist screenPlaylist(Context context) {
        PlaylistExpander expander = new PlaylistExpander(context);
        expander.path = "Audio244581/playlist_725108_693396_244581";
        return expander.addTracks(context, R.array.Audio244581_track_files, R.array.Audio244581_track_titles,
                R.array.Audio244581_track_descriptions, R.array.Audio244581_track_types).build();
    }

    @Test
    public void buildsTheScreensPlaylistFromItsArrays() throws Exception {
        // These arrays are expected not to need expansion.
        assertFalse(Playlist.isExpandable(context, R.array.Audio244581_track_types, R.array.Audio244581_track_files));
        Playlist playlist = screenPlaylist(context);
        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("Tone A", first.title);
        assertTrue(first.isAsset());
        assertFalse(first.isDownloadable());
        // Each bundled track is in the assets under the playlist's folder.
        context.getAssets().open(playlist.folder + "/" + first.uri).close();
        // A new playlist has no current track, shown as -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = screenPlaylist(context);
        playlist.setCurrentIndex(2);
        // At the end with repeat off, a finished track ends playback; the user can still go on.
        assertFalse(playlist.moveNext(AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual next from the last track wraps to 0 even with repeat off.
        assertTrue(playlist.moveNext(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // At index 0 with repeat off, movePrevious stays at 0 but still returns true.
        assertTrue(playlist.movePrevious());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index when a track completes.
        assertTrue(playlist.moveNext(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and a completion at 2 goes to 0.
        assertTrue(playlist.movePrevious());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveNext(AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist playlist = screenPlaylist(context);
        // The current index 1 is set before shuffling, and the shuffled order is expected to start
        // from it.
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        boolean[] seen = new boolean[3];
        seen[1] = true;
        // Two completions must reach the other two tracks. A third must return false, because the
        // shuffled order is exhausted with repeat off.
        for (int i = 0; i < 2; i++) {
            assertTrue(playlist.moveNext(AdvanceReason.COMPLETED));
            seen[playlist.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertFalse(playlist.moveNext(AdvanceReason.COMPLETED));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsSaveTime() throws Exception {
        Playlist playlist = screenPlaylist(context);
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // Taken before the save, so the stored timestamp cannot be smaller.
        long before = System.currentTimeMillis();
        new PlaylistLoader(playlist).save(context, "test_playlist.json");

        PlaylistLoader loader = new PlaylistLoader();
        // The timestamp is available after open, before read builds the playlist.
        loader.open(context, "test_playlist.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.read(context);
        assertTrue(loaded.isEqual(playlist));
        assertEquals(playlist.folder, loaded.folder);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test(expected = FileNotFoundException.class)
    public void missingPlaylistFileIsNotFound() throws Exception {
        new PlaylistLoader().open(context, "missing.json");
    }

    @Test
    public void expandsARemoteFeedIntoTracks() throws Exception {
        // The parallel arrays must line up. The feed entry has empty title and description because
        // those come from the feed, while the asset entry names its own.
        try (TestServer server = new TestServer("/feed.xml", 200, "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8))) {
            PlaylistExpander expander = new PlaylistExpander("cast", "Cast");
            Playlist playlist = expander.expand(new String[]{server.url("/feed.xml"), "tone_a.wav"},
                    new String[]{"", "Tone A"}, new String[]{"", ""}, new String[]{"feed", "asset"}).build();
            assertEquals(2, playlist.size());
            AudioItem episode = playlist.getItem(0);
            assertEquals("Episode 1", episode.title);
            // The track URI is the enclosure URL. The artist comes from itunes:author and the
            // album from the channel title. The playlist takes the channel's description, image
            // URL, link and author.
            assertEquals("http://127.0.0.1/ep1.mp3", episode.uri);
            assertEquals("Host", episode.artist);
            assertEquals("Test Cast", episode.album);
            assertTrue(episode.isDownloadable());
            assertEquals("A feed", playlist.description);
            assertEquals("http://127.0.0.1/cover.png", playlist.imageUrl);
            assertEquals("http://127.0.0.1/cast", playlist.link);
            assertEquals("Host", playlist.author);
        }
    }

    @Test
    public void aFeedThatFailsFailsTheExpansion() throws Exception {
        // A 404 feed makes build return null rather than a partial playlist.
        try (TestServer server = new TestServer("/feed.xml", 404, "text/plain", new byte[0])) {
            assertNull(new PlaylistExpander("cast", "Cast").expand(new String[]{server.url("/feed.xml")},
                    new String[]{""}, new String[]{""}, new String[]{"feed"}).build());
        }
    }

    @Test
    public void cancelledExpansionFetchesNothing() throws Exception {
        try (TestServer server = new TestServer("/feed.xml", 200, "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8))) {
            PlaylistExpander expander = new PlaylistExpander("cast", "Cast");
            // Cancelling before expand yields an empty playlist, not null, with isCancelled
            // reporting true.
            expander.cancel();
            Playlist playlist = expander.expand(new String[]{server.url("/feed.xml")},
                    new String[]{""}, new String[]{""}, new String[]{"feed"}).build();
            assertTrue(expander.isCancelled());
            assertEquals(0, playlist.size());
        }
    }
}
