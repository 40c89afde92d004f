package com.lorrolia.djnofinasiaremixviral;

final class Audioplayer_1601809574_427bffdfa9$17 implements TrackInfoListener
{
	final Audioplayer_1601809574_427bffdfa9 outer;
	final AudioItem item;

	Audioplayer_1601809574_427bffdfa9$17(Audioplayer_1601809574_427bffdfa9 audioplayer1, AudioItem audioitem)
	{
		outer = audioplayer1;
		item = audioitem;
	}

	/**
	 * Shows the track info dialog for the captured item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		outer.removeDialog(3);
		Audioplayer_1601809574_427bffdfa9.access$4500(outer);
		outer.infoTitle = item.title;

		// A null track blanks artist, album and year so values from an earlier track are not
		// shown.
		if (track != null)
		{
			outer.infoArtist = track.artist;
			outer.infoAlbum = track.album;
			outer.infoYear = track.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}

		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1601809574_427bffdfa9.access$4300(outer);
		// Set before showDialog(2) is called.
		outer.showingTrackInfo = true;
		Audioplayer_1601809574_427bffdfa9.access$4700(outer);
		outer.showDialog(2);
	}
}
