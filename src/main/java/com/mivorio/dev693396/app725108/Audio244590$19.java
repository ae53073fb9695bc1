package com.mivorio.dev693396.app725108;

import android.widget.Toast;

final class Audio244590$19 implements Runnable
{
	final Audio244590 owner;

	Audio244590$19(Audio244590 audio244590)
	{
		owner = audio244590;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The duration argument 1 equals Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
		toast.show();
	}
}
