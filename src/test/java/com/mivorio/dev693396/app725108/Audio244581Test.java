/*
 * Robolectric tests of the Audio244581 screen working with a real AudioService instance.
 * Robolectric only records start intents, so deliver() hands each one meant for AudioService to
 * that instance and idles the main looper, after which the player bar and menus can be checked.
 * The tests drive the screen through clicks and through option and context items, and read its
 * private playlist by reflection. They cover the playback controls, the saved shuffle and repeat
 * modes, sharing, the tag dialog, the permission steps for an alarm sound and a row's download
 * state.
 */
package com.mivorio.dev693396.app725108;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev693396.app725108.Playlist.PlaylistExpander;
import com.mivorio.dev693396.app725108.Playlist.PlaylistOrder;
import com.mivorio.dev693396.app725108.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio244581Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio244581 screen;

    @Before
    public void open() {
        // Every media player reports a 60000 ms duration with no preparation delay; TimeFormat
        // turns that into 60 s, that is 1 minute and 0 seconds, shown as "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = StartApp.hostServices();
        screen = Robolectric.buildActivity(Audio244581.class).setup().get();
    }

    /** The host's part: start intents for the playback service reach the one the screen is bound to. */
    private void deliver() {
        // Drains every recorded start intent, drops those for other services, then idles the main
        // looper so work the service posts reaches the screen before any assertion.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A click alone only records a start intent; deliver() is what makes the service act on it.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Playlist playlist(Audio244581 activity) throws Exception {
        Field field = Audio244581.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    private String rowState(int row) {
        android.support.v7.widget.RecyclerView recycler = screen.findViewById(R.id.recycler);
        // A fixed 480 by 800 measure and layout makes the RecyclerView bind its rows; without a
        // layout pass there is no view holder at the position to read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return ((TextView) recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.state)).getText().toString();
    }

    private List<String> contextMenu(int row) {
        // Builds a real context menu, fills it through the screen's overload that takes a row
        // index, and lists the item titles in order.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu((ContextMenu) menu, row);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private RoboMenuItem item(int group, int row) {
        // The row index goes in as the item id and the action as the group id, which is how these
        // tests tell onContextItemSelected what to do and to which row.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void opensWithThePlaylistAndThePlayerBar() {
        // On opening, the playlist has three rows, nothing plays yet and only the play button
        // shows.
        assertEquals(3, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theControlsPlayPauseAndSkipWithTheBarFollowing() {
        // Play starts the first row, Tone A; after a pause, next moves to the second row, Tone C,
        // and stop brings back the play button.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        // One shuffle click, two repeat clicks and then the single-repeat menu item; a fresh
        // activity must read back SHUFFLE and ONE_TRACK, so these modes are kept outside the
        // activity instance.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));

        Audio244581 restarted = Robolectric.buildActivity(Audio244581.class).setup().get();
        assertEquals(PlaylistOrder.SHUFFLE, playlist(restarted).shuffleMode);
        assertEquals(RepeatMode.ONE_TRACK, playlist(restarted).repeatMode);
    }

    @Test
    public void sharesTheTrackThatPlays() {
        // With nothing playing the share text falls back to a fixed name; once Tone A plays it
        // names that track, while a row's own share item names that row, here Tone E in row 2,
        // whatever is playing.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Mivorio Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.play);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.onContextItemSelected(item(Audio244581.GROUP_SHARE, 2));
        assertEquals("Listening to Tone E", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTheTagsOfABundledTrack() throws Exception {
        // Every file descriptor maps to the data source "tone", so the artist added for it reaches
        // the retriever reading a bundled track. Only an artist tag is set, yet the title shows
        // the playlist's Tone A and the empty album line is hidden.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tone"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        screen.onContextItemSelected(item(Audio244581.GROUP_TRACK_INFO, 0));
        // The tags are read on a background thread, so the test polls up to 100 times at 20 ms,
        // idling the main looper each time, until the screen reports the dialog is up.
        for (int i = 0; i < 100 && !screen.showingTrackInfo; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Tones", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void setsAnAlarmSoundThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With the write-settings app op refused, the screen first asks the user to open the
        // system's write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(item(Audio244581.GROUP_ALARM, 1));

        // First the system's write-settings screen, then the storage permission.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, so the screen goes on to request the
        // storage permission with request code 3.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is reported under the same request code, after which the screen starts
        // SetRingtoneService; other started services are skipped, and its extras must name the
        // alarm type and row 1's item, Tone C.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set;
        do {
            set = shadowOf(app).getNextStartedService();
        } while (!set.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev693396.app725108.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone C", ((AudioItem) set.getParcelableExtra("com.mivorio.dev693396.app725108.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void aRowsContextMenuFollowsItsPlayback() {
        // An idle row offers play; once that row plays, pause, stop and restart replace it, and
        // after a pause through the same group the row offers resume.
        assertTrue(contextMenu(0).containsAll(java.util.Arrays.asList("Track info", "Set as alarm sound", "Share", "Play")));
        click(R.id.play);
        List<String> playing = contextMenu(0);
        assertTrue(playing.containsAll(java.util.Arrays.asList("Pause", "Stop", "Restart")));
        assertTrue(!playing.contains("Play"));
        screen.onContextItemSelected(item(Audio244581.GROUP_PLAY_PAUSE, 0));
        deliver();
        assertTrue(contextMenu(0).contains("Resume"));
    }

    @Test
    public void aRowFollowsTheCacheAsItsDownloadArrivesAndIsDeleted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (TestServer server = new TestServer("/remote.mp3", 200, "audio/mpeg", new byte[]{1, 2, 3})) {
            Field field = Audio244581.class.getDeclaredField("playlist");
            field.setAccessible(true);
            // A one-row playlist pointing at the local server replaces the screen's private one
            // and refreshList redraws it; a row that is not cached shows an empty state.
            field.set(screen, new PlaylistExpander(app).expand(new String[]{server.url("/remote.mp3")},
                    new String[]{"Remote"}, new String[]{""}, new String[]{"file"}).build());
            screen.refreshList();
            assertEquals("", rowState(0));

            screen.onContextItemSelected(item(Audio244581.GROUP_DOWNLOAD, 0));
            Intent download;
            do {
                download = shadowOf(app).getNextStartedService();
            } while (!download.getComponent().getClassName().equals(FileDownloader.class.getName()));
            // The download item only records a FileDownloader start; handleIntent runs it on the
            // test thread, and idling delivers the result so the row reads Downloaded.
            Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Downloaded", rowState(0));

            screen.onContextItemSelected(item(Audio244581.GROUP_DELETE, 0));
            // Deletion finishes off the main thread, so the test polls for up to about two seconds
            // until the row's state is empty again.
            for (int i = 0; i < 100 && !rowState(0).isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("", rowState(0));
        }
    }
}
