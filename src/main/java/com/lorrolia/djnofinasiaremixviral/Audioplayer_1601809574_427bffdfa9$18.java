package com.lorrolia.djnofinasiaremixviral;

/**
 * Shows the info dialog with only title and description.
 */
final class Audioplayer_1601809574_427bffdfa9$18
	implements Runnable
{

	final Audioplayer_1601809574_427bffdfa9 outer;
	final AudioItem item;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1601809574_427bffdfa9.access$4500(outer);
		Audioplayer_1601809574_427bffdfa9.access$4700(outer);
		outer.infoTitle = item.title;
		// Clears artist, album, year and comment so values from an earlier track do not appear.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1601809574_427bffdfa9.access$4300(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audioplayer_1601809574_427bffdfa9$18(Audioplayer_1601809574_427bffdfa9 audioplayer1, AudioItem audioitem)
	{
		outer = audioplayer1;
		item = audioitem;
	}
}
