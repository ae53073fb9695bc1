/*
 * Receives stream-resolver results for one audio item. A resolved result goes to the owner's
 * showTrackInfo, and an error stores the returned HTML in the owner only for codes -3 and -1.
 */
package com.mivorio.dev693396.app725108;

final class Audio244588_StreamInfoCallback implements StreamResolver.PlaylistCallback {
    final Audio244588 owner;
    final AudioItem item;
    
    Audio244588_StreamInfoCallback(final Audio244588 owner, final AudioItem itemParam) {
        this.owner = owner;
        item = itemParam;
    }
    
    @Override
    public final void onResolved(final TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(final String html, final int playlistCallbackErrorCode) {
        if (playlistCallbackErrorCode != -3 && playlistCallbackErrorCode != -1) {
            return;
        }
        owner.lastHtml = html;
    }
}
