/*
 * Handles the result of a track-info lookup for one audio item. It closes dialog 3, stops the
 * owner's track-info timer, copies the item's title and description and the returned tags into the
 * owner, then schedules a refresh and shows dialog 2.
 */
package com.mivorio.dev693396.app725108;

final class Audio244582_TrackTagsCallback implements TrackInfoCallback {
    final Audio244582 owner;
    final AudioItem item;

    Audio244582_TrackTagsCallback(Audio244582 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cancelTrackInfoTimer();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the dialog still opens.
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
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.scheduleTrackInfoRefresh();
        owner.showDialog(2);
    }
}
