/*
 * Removes the owner's dialog 3 and shows a long toast that track info is unavailable.
 */
package com.mivorio.dev693396.app725108;

import android.widget.Toast;

final class Audio244590_TrackInfoFailure implements Runnable
{
	final Audio244590 owner;

	Audio244590_TrackInfoFailure(Audio244590 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
