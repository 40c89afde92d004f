/*
 * Static helpers that read a Context's configuration and display metrics to size list layouts.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.content.Context;

final class ScreenUtils {
    /** Lists are laid out in several columns on screens at least 600dp wide. */
    static boolean isColumnMode(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /**
     * Physical pixels of the display, unlike the density-independent width tested in isColumnMode.
     */
    static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
