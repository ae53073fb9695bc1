package com.mivorio.dev693396.app725108;

final class Audio244582$16 implements ShoutcastTask.PlaylistCallback {
    final Audio244582 owner;
    final AudioItem item;

    Audio244582$16(Audio244582 audio244582, AudioItem audioItem) {
        owner = audio244582;
        item = audioItem;
    }

    @Override
    public final void onResolved(ResolveResult resolveresult) {
        Audio244582.access$3300(owner, item, resolveresult);
    }

    @Override
    public final void onResponse(String s, int i) {
        // Only response codes -1 and -3 keep the returned text in lastBadHtml; every other code is
        // ignored and leaves the previous value untouched.
        switch (i) {
        default:
            return;

        case -1: 
        case -3: 
            owner.lastBadHtml = s;
            break;
        }
    }
}
