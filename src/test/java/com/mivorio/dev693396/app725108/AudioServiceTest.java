/*
 * Drives AudioService and SoundboardService under Robolectric by sending start intents through a
 * ServiceController and then draining the main looper, so queued callbacks run before each
 * assertion. setUp makes every media source report a 1000 ms duration with no preparation delay,
 * and records the STATE extra of each state-change broadcast in arrival order. playing(index)
 * builds a service, hands it the screen playlist from PlaylistTest and starts the track at index.
 * Most tests start there and then send pause, skip, rewind or stop actions, or call onCompletion
 * directly to simulate a track ending.
 */
package com.mivorio.dev693396.app725108;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev693396.app725108.AudioService.PlaybackState;
import com.mivorio.dev693396.app725108.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * LocalBroadcastManager keys its single instance on the application context, so a receiver
     * registered here hears broadcasts the service sends through its own context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per method, so each test starts with an empty list.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        // A MediaInfo of (1000, 0) is a 1000 ms duration and zero preparation delay, which is why
        // getDuration returns 1000 and preparing finishes as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.mivorio.dev693396.app725108.broadcast.STATE_CHANGED");
        // Adding the default category lets the filter also match broadcasts that carry it;
        // broadcasts with no categories would match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast without the STATE extra adds null to the list.
                states.add(intent.getStringExtra("com.mivorio.dev693396.app725108.extra.STATE"));
            }
        }, filter);
    }

    /**
     * Every call passes flags 0 and startId 1. Idling the main looper afterwards runs posted work,
     * such as media preparation completing, before the caller asserts.
     */
    private static <T extends AudioService> void send(ServiceController<T> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * create() runs onCreate before the playlist is set, so the playlist is injected directly
     * rather than loaded.
     */
    private ServiceController<AudioService> playing(int index) {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        service.setPlaylist(PlaylistTest.screenPlaylist(context));
        send(controller, new Intent(service.getActionPlay()).putExtra("com.mivorio.dev693396.app725108.extra.TRACK_INDEX", index));
        return controller;
    }

    @Test
    public void playsAPlaylistTrackFromAnIntent() {
        AudioService service = playing(1).get();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Tone C", service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(1000, service.getDuration());
        // One play request from a fresh service is expected to broadcast exactly Preparing and
        // then Playing, with nothing in between.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Tone C", notification.extras.getString(Notification.EXTRA_TEXT));
        // focusState is read as a field, not through a getter.
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
    }

    @Test
    public void pausesAndResumes() {
        ServiceController<AudioService> controller = playing(0);
        AudioService service = controller.get();
        send(controller, new Intent(service.getActionPause()));
        assertEquals(PlaybackState.Paused, service.getState());
        // Resuming is done with the same play action and index; the index must stay 0 rather than
        // restart elsewhere.
        send(controller, new Intent(service.getActionPlay()).putExtra("com.mivorio.dev693396.app725108.extra.TRACK_INDEX", 0));
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextPreviousAndCompletionFollowThePlaylist() {
        ServiceController<AudioService> controller = playing(0);
        AudioService service = controller.get();
        // From index 0, skip must land on Tone C (index 1, as the first test shows); rewind must
        // then return to Tone A at index 0.
        send(controller, new Intent(service.getActionSkip()));
        assertEquals("Tone C", service.getNowPlayingText());
        send(controller, new Intent(service.getActionRewind()));
        assertEquals("Tone A", service.getNowPlayingText());

        // onCompletion takes the player but is called with null; the playlist advances from 0 to 1
        // and playback continues.
        service.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());

        // With ONE_TRACK the completed track repeats, so the index stays at 1.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        service.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // The last track finishing with repeat off ends playback.
        service.setRepeatMode(RepeatMode.OFF);
        service.getPlaylist().setCurrentIndex(2);
        // Index 2 is the last of the three tracks. The state is checked without idling the looper,
        // so the stop is expected to happen synchronously.
        service.onCompletion(null);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void stopReleasesFocusAndLeavesTheForeground() {
        ServiceController<AudioService> controller = playing(0);
        AudioService service = controller.get();
        send(controller, new Intent(service.getActionStop()));
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
        // After a stop the position reads -1 rather than 0.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aDownloadsAutoplayLoadsThePlaylistThenPlaysTheTrack() {
        // This service gets no playlist, so the play request must first fetch one.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        Intent load = Audio244581_PlaylistManager.createLoadIntent(context, "Audio244581_playlist.json");
        // The static ACTION_PLAY constant is used here. The playlist id, title and pending load
        // intent describe the playlist the track belongs to.
        send(controller, new Intent(AudioService.ACTION_PLAY)
                .putExtra("com.mivorio.dev693396.app725108.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev693396.app725108.extra.PLAYLIST_ID", "Audio244581/playlist_725108_693396_244581")
                .putExtra("com.mivorio.dev693396.app725108.extra.TITLE", "Tone E")
                .putExtra("com.mivorio.dev693396.app725108.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        // getNextStartedService returns the next intent started through the application; a
        // matching action shows that the service fired the pending load intent.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // Until the playlist arrives the service stays Stopped.
        assertEquals(PlaybackState.Stopped, service.getState());

        // The static callback delivers the loaded playlist, after which the service plays the
        // requested index 2, Tone E.
        AudioService.onPlaylistLoaded(PlaylistTest.screenPlaylist(context));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Tone E", service.getNowPlayingText());
    }

    @Test
    public void soundboardPlaysPausesResumesAndStopsASound() {
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = controller.get();
        // The URL action carries the sound as its data URI. No server is needed because
        // ShadowMediaPlayer fakes every source.
        send(controller, new Intent("com.mivorio.dev693396.app725108.soundboard.action.URL",
                Uri.parse("http://127.0.0.1/sounds/bell.mp3")));
        assertEquals(PlaybackState.Playing, service.getState());
        // The now-playing text is the URI's file name followed by the state in parentheses.
        assertEquals("bell.mp3 (playing)", service.getNowPlayingText());
        assertTrue(service.getPosition() >= 0);

        // The conditional pause and resume actions switch between Paused and Playing.
        send(controller, new Intent("com.mivorio.dev693396.app725108.soundboard.action.PAUSE_IF_PLAYING"));
        assertEquals(PlaybackState.Paused, service.getState());
        send(controller, new Intent("com.mivorio.dev693396.app725108.soundboard.action.PLAY_IF_PAUSED"));
        assertEquals(PlaybackState.Playing, service.getState());
        send(controller, new Intent(SoundboardService.ACTION_STOP));
        assertEquals(PlaybackState.Stopped, service.getState());
    }
}
