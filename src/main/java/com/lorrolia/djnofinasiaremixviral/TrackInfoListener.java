/*
 * Callback that receives a TrackInfo once a track's tags have been read.
 */
package com.lorrolia.djnofinasiaremixviral;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo track);
}
