package com.mivorio.dev693396.app725108;

import android.widget.Toast;

final class Audio244585$19 implements Runnable {
    final Audio244585 owner;

    Audio244585$19(Audio244585 audio244585) {
        owner = audio244585;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast, since the value 1 passed to makeText is
        // Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
