package com.lorrolia.djnofinasiaremixviral;

/**
 * Listener for resolving the stream of one AudioItem, captured at construction.
 */
final class Audioplayer_1601809574_427bffdfa9$16 implements StreamResolver.Listener
{
	final Audioplayer_1601809574_427bffdfa9 outer;
	final AudioItem item;

	Audioplayer_1601809574_427bffdfa9$16(Audioplayer_1601809574_427bffdfa9 audioplayer1, AudioItem audioitem)
	{
		outer = audioplayer1;
		item = audioitem;
	}

	@Override
	public final void onResolved(StreamInfo streamInfo)
	{
		// Passes the captured item along with the result.
		Audioplayer_1601809574_427bffdfa9.access$2900(outer, item, streamInfo);
	}

	@Override
	public final void onMessage(String s, int i)
	{
		// Only codes -3 and -1 keep the message; any other code is ignored.
		if ((i == -3) || (i == -1))
		{
			outer.lastStreamMessage = s;
		}
	}
}
