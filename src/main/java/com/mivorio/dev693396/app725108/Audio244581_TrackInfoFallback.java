/*
 * Shows the track-info dialog built only from the item's own title and description, with artist,
 * album, year and shoutcast set to empty strings. Before that it closes the getting-track-info
 * dialog, cancels the track-info timer and schedules a refresh.
 */
package com.mivorio.dev693396.app725108;

final class Audio244581_TrackInfoFallback implements Runnable {
    final Audio244581 outer;
    final AudioItem item;

    Audio244581_TrackInfoFallback(Audio244581 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

	@Override
	public void run() {
		outer.removeDialog(Audio244581.DIALOG_GETTING_TRACK_INFO);
		outer.cancelTrackInfoTimer();
		outer.scheduleTrackInfoRefresh();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio244581.DIALOG_TRACK_INFO);
	}
}
