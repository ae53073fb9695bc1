/*
 * Forwards a resolved stream result to the owner's track info. It keeps the response html on the
 * owner only when the error code is -1 or -3, and ignores every other code.
 */
package com.mivorio.dev693396.app725108;

final class Audio244585_StreamInfoCallback implements ShoutcastTask.PlaylistCallback {
    final Audio244585 owner;
    final AudioItem item;

    Audio244585_StreamInfoCallback(Audio244585 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResolved(ResolveResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onResponse(String html, int error) {
        switch (error) {
        default:
            return;

        case -1: 
        case -3: 
            owner.lastHtml = html;
            break;
        }
    }
}
