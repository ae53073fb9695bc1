/*
 * Fills the owner's track info fields from a loaded tag set and shows dialog 2. The title and
 * description always come from the item. Artist, album and year come from the tags, or are blank
 * when no tags were read.
 */
package com.mivorio.dev693396.app725108;

final class Audio244588_TrackTagsCallback implements MetadataCallback {
    final Audio244588 owner;
    final AudioItem item;
    
    Audio244588_TrackTagsCallback(final Audio244588 owner, final AudioItem itemParam) {
        this.owner = owner;
        item = itemParam;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cancelGettingMetadata();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyDialogTheme();
        owner.showingTrackInfo = true;
        // Every field is set and the progress dialog dismissed before showDialog(2) runs as the
        // last step.
        owner.dismissProgressDialog();
        owner.showDialog(2);
    }
}
