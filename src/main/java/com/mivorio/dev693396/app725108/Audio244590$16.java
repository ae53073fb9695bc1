package com.mivorio.dev693396.app725108;

final class Audio244590$16 implements ShoutcastTask.PlaylistCallback
{
	final Audio244590 owner;
	final AudioItem item;

	Audio244590$16(Audio244590 audio244590, AudioItem audioitem)
	{
		owner = audio244590;
		item = audioitem;
	}

	@Override
	public final void onResolved(ResolveResult resolveresult)
	{
		Audio244590.access$3300(owner, item, resolveresult);
	}

	@Override
	public final void onMessage(String s, int i)
	{
		// Only codes -1 and -3 store the message; any other code is ignored.
		switch(i)
		{
		case -1: 
			owner.resolveMessage = s;
			break;
		case -3: 
			owner.resolveMessage = s;
			break;
		}
	}
}
