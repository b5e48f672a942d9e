// Stand-in for Google Play in-app update's AppUpdateInfo, written from AppUpdates' calls.
package com.google.android.play.core.appupdate;

public interface AppUpdateInfo {
    int availableVersionCode();

    int installStatus();

    int updateAvailability();

    boolean isUpdateTypeAllowed(int type);
}
