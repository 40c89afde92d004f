package com.lorrolia.djnofinasiaremixviral;

import android.widget.Toast;

final class Audioplayer_1601809574_427bffdfa9$19
	implements Runnable
{

	final Audioplayer_1601809574_427bffdfa9 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Removes dialog 3, then shows a toast; 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1601809574_427bffdfa9$19(Audioplayer_1601809574_427bffdfa9 audioplayer1)
	{
		outer = audioplayer1;
	}
}
