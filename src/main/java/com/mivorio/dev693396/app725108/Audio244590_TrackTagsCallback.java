/*
 * Takes the tags delivered for one item and fills the owner's info fields from them, using empty
 * strings for artist, album and genre when no TrackInfo arrives. It then replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev693396.app725108;

final class Audio244590_TrackTagsCallback implements TrackInfoCallback
{
	final Audio244590 owner;
	final AudioItem item;

	Audio244590_TrackTagsCallback(Audio244590 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoTimer();
		owner.infoTitle = item.title;
		if(trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoDescription = "";
		owner.infoLocation = item.location;
		owner.resetTrackInfoScroll();
		owner.trackInfoReady = true;
		// Unlike the fallback runnable, this schedules the refresh after the fields are filled and
		// the ready flag is set.
		owner.scheduleTrackInfoRefresh();
		owner.showDialog(2);
	}
}
