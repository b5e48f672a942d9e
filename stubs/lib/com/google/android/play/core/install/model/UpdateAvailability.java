// Stand-in for Google Play in-app update's availability code that AppUpdates compares.
package com.google.android.play.core.install.model;

public final class UpdateAvailability {
    public static final int UPDATE_AVAILABLE = 2;

    private UpdateAvailability() {}
}
