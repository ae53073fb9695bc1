package com.mivorio.dev693396.app725108;

final class Audio244585$18 implements Runnable {
    final Audio244585 owner;
    final AudioItem item;

    Audio244585$18(Audio244585 audio244585, AudioItem audioItem) {
        owner = audio244585;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the track-info path but with artist, album, year and shoutcast always blanked;
        // only title and description come from the item.
        owner.removeDialog(3);
        Audio244585.access$5300(owner);
        Audio244585.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio244585.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
