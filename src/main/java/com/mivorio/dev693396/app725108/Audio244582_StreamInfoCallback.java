/*
 * Passes a resolved result for one audio item to its owner's showTrackInfo, and keeps the raw HTML
 * of a response only for error codes -1 and -3, storing it in the owner's lastBadHtml.
 */
package com.mivorio.dev693396.app725108;

final class Audio244582_StreamInfoCallback implements ShoutcastTask.PlaylistCallback {
    final Audio244582 owner;
    final AudioItem item;

    Audio244582_StreamInfoCallback(Audio244582 audio, AudioItem audioItem) {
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
            owner.lastBadHtml = html;
            break;
        }
    }
}
