// Stand-in for Google Play in-app update's update types; AppUpdates uses only FLEXIBLE.
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;

    private AppUpdateType() {}
}
