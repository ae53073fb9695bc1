package com.mivorio.dev693396.app725108;

final class Audio244585$17 implements TrackInfoCallback {
    final Audio244585 owner;
    final AudioItem item;

    Audio244585$17(Audio244585 audio244585, AudioItem audioItem) {
        owner = audio244585;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is dismissed first, then the fields are filled, so dialog 2 opens with the new
        // track's values.
        owner.removeDialog(3);
        Audio244585.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio244585.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio244585.access$5500(owner);
        owner.showDialog(2);
    }
}
