package com.mivorio.dev693396.app725108;

import android.widget.Toast;

final class Audio244582$19 implements Runnable {
    final Audio244582 owner;

    Audio244582$19(Audio244582 audio244582) {
        owner = audio244582;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast, since the value 1 passed to makeText is
        // Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
