/*
 * Failure action for track info: it removes the owner's dialog 3, then shows a long toast that the
 * track info could not be read.
 */
package com.mivorio.dev693396.app725108;

import android.widget.Toast;

final class Audio244588_TrackInfoFailure implements Runnable {
    final Audio244588 owner;

    Audio244588_TrackInfoFailure(final Audio244588 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
