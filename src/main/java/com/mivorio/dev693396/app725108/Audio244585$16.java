package com.mivorio.dev693396.app725108;

final class Audio244585$16 implements ShoutcastTask.PlaylistCallback {
    final Audio244585 owner;
    final AudioItem item;

    Audio244585$16(Audio244585 audio244585, AudioItem audioItem) {
        owner = audio244585;
        item = audioItem;
    }

    @Override
    public final void onResolved(ResolveResult resolveresult) {
        Audio244585.access$3300(owner, item, resolveresult);
    }

    @Override
    public final void onResponse(String s, int i) {
        // Only response codes -1 and -3 keep the returned text in lastHtml; every other code
        // leaves it unchanged.
        switch (i) {
        default:
            return;

        case -1: 
        case -3: 
            owner.lastHtml = s;
            break;
        }
    }
}
