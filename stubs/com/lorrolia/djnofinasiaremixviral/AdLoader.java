// Stand-in for the ad service, which is not rebuilt here: no ad is served, and the ad area stays
// empty and hidden.
package com.lorrolia.djnofinasiaremixviral;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdLoader {
    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }
}
