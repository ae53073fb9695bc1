/*
 * Runs Audio244581_PlaylistManager as an IntentService, handling one intent per new controller. It
 * checks the status the manager records, read back through readStatus, and the local broadcasts it
 * sends, stored as the last segment of each action. load(maxAge) builds a LOAD request for
 * list.json with a freshness limit in milliseconds. Playlist files are written with
 * PlaylistLoader.save into the app's files directory. The manager's current playlist is static, so
 * tests set and read it directly.
 */
package com.mivorio.dev693396.app725108;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names carry the Audio244581 segment but extra keys do not, so the two prefixes must
     * stay separate.
     */
    private static final String PREFIX = "com.mivorio.dev693396.app725108.Audio244581.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev693396.app725108.PlaylistManager.extra.";
    private final ContextWrapper context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Five broadcast actions are heard; the others go unrecorded.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot, so an action ending in
                // broadcast.PLAYLIST_LOADED is recorded as PLAYLIST_LOADED.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /**
     * handleIntent runs the service's work synchronously on the test thread.
     */
    private static IntentServiceController<Audio244581_PlaylistManager> handle(Intent intent) {
        IntentServiceController<Audio244581_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio244581_PlaylistManager.class, intent).create();
        return controller.handleIntent();
    }

    private Intent load(long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadsAFreshFileAndReportsAStaleOrMissingOne() throws Exception {
        // With no file yet the status is NOT_FOUND, and a PLAYLIST_NOT_LOADED broadcast follows.
        handle(load(60000));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio244581_PlaylistManager.readStatus(context));

        Playlist playlist = PlaylistTest.screenPlaylist(context);
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");
        // The file was saved just now, well inside the 60000 ms limit, so it loads as FRESH and
        // matches the saved playlist.
        handle(load(60000));
        assertEquals(PlaylistStatus.FRESH, Audio244581_PlaylistManager.readStatus(context));
        assertTrue(Audio244581_PlaylistManager.getCurrentPlaylist().isEqual(playlist));

        // Sleeping 5 ms makes the file older than the 1 ms limit, so it reads as STALE and again
        // broadcasts PLAYLIST_NOT_LOADED.
        Thread.sleep(5);
        handle(load(1));
        assertEquals(PlaylistStatus.STALE, Audio244581_PlaylistManager.readStatus(context));
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts);

        // A file that can't be read is a loading error, not a load still running.
        java.nio.file.Files.write(new java.io.File(context.getFilesDir(), "list.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        // A lone opening brace is incomplete JSON, so the status becomes ERROR_LOADING; broadcasts
        // are not checked for this case.
        handle(load(60000));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio244581_PlaylistManager.readStatus(context));
    }

    @Test
    public void expandsThenSaves() throws Exception {
        // The current playlist is seeded with an empty expander result for the path and title.
        Audio244581_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio244581/playlist_725108_693396_244581", "Audio").build());
        // The resource arrays supply files, titles, descriptions and types. SAVE_AFTER_EXPANDING
        // makes one request broadcast EXPANDED and then SAVED.
        handle(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio244581_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio244581_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio244581_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio244581_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio244581_PlaylistManager.readStatus(context));
        assertEquals(3, Audio244581_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(context.getFilesDir(), "list.json").toPath()),
                StandardCharsets.UTF_8).contains("Tone E"));
    }

    @Test
    public void cancelledManagerReportsTheCancelledLoad() throws Exception {
        new Playlist.PlaylistLoader(PlaylistTest.screenPlaylist(context)).save(context, "list.json");
        // The controller is built with the load intent, but that intent is not handled yet.
        IntentServiceController<Audio244581_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio244581_PlaylistManager.class, load(60000)).create();
        // The cancel request reaches onStartCommand before the queued load runs. The load is then
        // expected to end as CANCELLED_LOADING with only an ERROR broadcast.
        controller.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio244581_PlaylistManager.readStatus(context));
        assertEquals(java.util.Arrays.asList("ERROR"), broadcasts);
    }
}
