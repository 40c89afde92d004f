/*
 * Hands the application context to NetworkChecker before activities or services start.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.app.Application;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
    }
}
