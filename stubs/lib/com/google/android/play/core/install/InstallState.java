// Stand-in for Google Play in-app update's InstallState, written from AppUpdates' calls.
package com.google.android.play.core.install;

public interface InstallState {
    int installStatus();

    long bytesDownloaded();

    long totalBytesToDownload();
}
