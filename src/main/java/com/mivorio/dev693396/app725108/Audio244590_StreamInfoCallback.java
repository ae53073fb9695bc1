/*
 * Passes a resolved stream result to the owner's track info. It stores a message on the owner for
 * error codes -1 and -3 only, and other codes leave it unchanged.
 */
package com.mivorio.dev693396.app725108;

final class Audio244590_StreamInfoCallback implements ShoutcastTask.PlaylistCallback
{
	final Audio244590 owner;
	final AudioItem item;

	Audio244590_StreamInfoCallback(Audio244590 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResolved(ResolveResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onMessage(String message, int error)
	{
		switch(error)
		{
		case -1: 
			owner.resolveMessage = message;
			break;
		case -3: 
			owner.resolveMessage = message;
			break;
		}
	}
}
