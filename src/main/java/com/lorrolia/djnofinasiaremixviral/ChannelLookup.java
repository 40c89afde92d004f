/*
 * A static lookup from an activity to a channel index, which is always zero.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.Activity;

final class ChannelLookup {
    /** The app shows a single channel, so every screen's source is the first one. */
    static int getIndex(Activity activity) {
        return 0;
    }
}
