/*
 * Wraps one MediaPlayer for a single source and tracks whether it has been prepared. Both prepare
 * overloads set the data source and start asynchronous preparation. The prepared flag turns true
 * only in the onPrepared callback, which then forwards to the service, while completion and errors
 * go straight to the service. Seeking, position and duration are answered only once prepared, and
 * seeking and duration are refused for a live stream. release clears the prepared flag, frees the
 * player and closes any asset descriptor it was given.
 */
package com.mivorio.dev693396.app725108;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One MediaPlayer playing one source: a bundled asset, a file or a URL. A live stream can't seek.
 */
class PlaybackController {
    enum Capability {SEEK_TO}

    private final MediaPlayer player = new MediaPlayer();
    private final boolean liveStream;
    private boolean prepared;
    private AssetFileDescriptor descriptor;

    PlaybackController(AudioService service, AudioAttributes attributes, boolean liveStream) {
        this.liveStream = liveStream;
        player.setAudioAttributes(attributes);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                service.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(service);
        player.setOnErrorListener(service);
    }

    void prepare(AssetFileDescriptor descriptor) throws IOException {
        // Kept so release can close it; the player reads only the descriptor's offset and length
        // within the asset file.
        this.descriptor = descriptor;
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        player.prepareAsync();
    }

    void prepare(String pathOrUrl) throws IOException {
        player.setDataSource(pathOrUrl);
        player.prepareAsync();
    }

    boolean supports(Capability capability) {
        return capability == Capability.SEEK_TO && prepared && !liveStream;
    }

    boolean isPrepared() {
        return prepared;
    }

    void start() {
        player.start();
    }

    void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    void seekTo(int position) {
        if (supports(Capability.SEEK_TO)) {
            player.seekTo(position);
        }
    }

    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        // Returns -1 when the duration is unknown: the player is not yet prepared, or the source
        // is a live stream with no fixed length.
        return prepared && !liveStream ? player.getDuration() : -1;
    }

    void release() {
        prepared = false;
        player.release();
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                // Nothing more can be done with a descriptor that won't close.
            }
        }
    }
}
