// Stand-in for Google Play in-app update's install status codes that AppUpdates compares.
package com.google.android.play.core.install.model;

public final class InstallStatus {
    public static final int PENDING = 1;
    public static final int DOWNLOADING = 2;
    public static final int DOWNLOADED = 3;
    public static final int FAILED = 4;
    public static final int CANCELED = 5;

    private InstallStatus() {}
}
