package com.lorrolia.djnofinasiaremixviral;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    @Test
    public void opensWithTheTracksOfItsPlaylist() {
        Host host = new Host().listen(Audioplayer_1601809574_427bffdfa9_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        Audioplayer_1601809574_427bffdfa9 activity = Robolectric.setupActivity(Audioplayer_1601809574_427bffdfa9.class);
        ListView list = activity.findViewById(R.id.tracks);
        host.await(() -> list.getAdapter().getCount() == 3 && host.got(Audioplayer_1601809574_427bffdfa9_PlaylistManager.BROADCAST_PLAYLIST_SAVED));
        assertEquals("Track 1", list.getAdapter().getItem(0));
    }
}
