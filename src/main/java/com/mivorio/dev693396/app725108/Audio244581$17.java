package com.mivorio.dev693396.app725108;

/**
 * Fills the track info fields from fetched metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio244581$17 implements MetadataCallback {
    final Audio244581 outer;
    final AudioItem item;

    Audio244581$17(Audio244581 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

	@Override
	public void onInfoFetched(final TrackInfo ti) {
		// Dialog 3 is dismissed and the pending timer cancelled before new values are shown, so a
		// late timeout cannot fire over them.
		outer.removeDialog(3);
		outer.cancelTrackInfoTimer();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year and only the
		// item's own title and description.
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoTimer();
		outer.showingTrackInfo = true;
		outer.scheduleTrackInfoRefresh();
		outer.showDialog(2);
	}
}
