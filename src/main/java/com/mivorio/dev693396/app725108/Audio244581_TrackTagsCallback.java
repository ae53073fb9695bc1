/*
 * Fills the Audio244581 track-info fields from fetched tags, then shows the track-info dialog.
 * Title and description always come from the item; artist, album and year come from the TrackInfo,
 * or are empty when it is null. The refresh is scheduled only after every field has been set.
 */
package com.mivorio.dev693396.app725108;

final class Audio244581_TrackTagsCallback implements MetadataCallback {
    final Audio244581 outer;
    final AudioItem item;

    Audio244581_TrackTagsCallback(Audio244581 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

	@Override
	public void onInfoFetched(final TrackInfo trackInfo) {
		outer.removeDialog(Audio244581.DIALOG_GETTING_TRACK_INFO);
		outer.cancelTrackInfoTimer();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.scheduleTrackInfoRefresh();
		outer.showDialog(Audio244581.DIALOG_TRACK_INFO);
	}
}
