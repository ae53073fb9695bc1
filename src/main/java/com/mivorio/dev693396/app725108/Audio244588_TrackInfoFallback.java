/*
 * Runnable that shows track info without fetched metadata. It closes dialog 3, cancels the
 * metadata fetch and progress dialog, and fills in the item's title and description with blank tag
 * fields. It then applies the dialog theme and shows dialog 2.
 */
package com.mivorio.dev693396.app725108;

final class Audio244588_TrackInfoFallback implements Runnable {
    final Audio244588 owner;
    final AudioItem item;

    Audio244588_TrackInfoFallback(final Audio244588 owner, final AudioItem itemParam) {
        this.owner = owner;
        item = itemParam;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelGettingMetadata();
        owner.dismissProgressDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyDialogTheme();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
