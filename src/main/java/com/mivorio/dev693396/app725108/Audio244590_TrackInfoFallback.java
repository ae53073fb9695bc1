/*
 * Fills the owner's track info with only the item's title and location and blanks the other
 * fields. It then marks the info ready and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev693396.app725108;

final class Audio244590_TrackInfoFallback implements Runnable
{
	final Audio244590 owner;
	final AudioItem item;

	Audio244590_TrackInfoFallback(Audio244590 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoTimer();
		owner.scheduleTrackInfoRefresh();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoDescription = "";
		owner.infoLocation = item.location;
		owner.resetTrackInfoScroll();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
