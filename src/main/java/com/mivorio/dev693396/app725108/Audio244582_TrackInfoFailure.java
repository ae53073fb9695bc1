/*
 * Runs when track info can't be read: it removes the owner's dialog 3 and shows a long toast
 * saying so.
 */
package com.mivorio.dev693396.app725108;

import android.widget.Toast;

final class Audio244582_TrackInfoFailure implements Runnable {
    final Audio244582 owner;

    Audio244582_TrackInfoFailure(Audio244582 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
