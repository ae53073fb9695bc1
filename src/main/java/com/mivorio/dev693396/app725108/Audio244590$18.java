package com.mivorio.dev693396.app725108;

final class Audio244590$18 implements Runnable
{
	final Audio244590 owner;
	final AudioItem item;

	Audio244590$18(Audio244590 audio244590, AudioItem audioitem)
	{
		owner = audio244590;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Runs when no track info is available: only the item title and location are filled in and
		// the rest are blanked.
		owner.removeDialog(3);
		Audio244590.access$5300(owner);
		Audio244590.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoDescription = "";
		owner.infoLocation = item.location;
		Audio244590.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
