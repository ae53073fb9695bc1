/*
 * Shows the Audio244585 track info dialog for one item with only its title and description,
 * clearing artist, album, year and shoutcast text. Dialog 3 is removed and the refresh timer
 * restarted before the fields are filled, the scroll reset and dialog 2 shown.
 */
package com.mivorio.dev693396.app725108;

final class Audio244585_TrackInfoFallback implements Runnable {
    final Audio244585 owner;
    final AudioItem item;

    Audio244585_TrackInfoFallback(Audio244585 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoTimer();
        owner.scheduleTrackInfoRefresh();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
