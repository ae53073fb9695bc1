/*
 * Closes the getting-track-info dialog on the Audio244581 instance and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev693396.app725108;

import android.widget.Toast;

final class Audio244581_TrackInfoFailure implements Runnable {
    final Audio244581 outer;

    Audio244581_TrackInfoFailure(Audio244581 audio) {
        outer = audio;
    }

    @Override
    public void run() {
		outer.removeDialog(Audio244581.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
