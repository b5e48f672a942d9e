// Stand-in for Google Play in-app update's install listener, written from AppUpdates' calls.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
