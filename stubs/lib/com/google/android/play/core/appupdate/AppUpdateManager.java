// Stand-in for Google Play in-app update's manager, written from AppUpdates' calls. This build
// never creates one (AppUpdates keeps it null and reads the direct catalog).
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.InstallStateUpdatedListener;

public interface AppUpdateManager {
    Task<AppUpdateInfo> getAppUpdateInfo();

    Task<Void> completeUpdate();

    Task<Integer> startUpdateFlow(AppUpdateInfo info, Activity activity, AppUpdateOptions options);

    void unregisterListener(InstallStateUpdatedListener listener);
}
