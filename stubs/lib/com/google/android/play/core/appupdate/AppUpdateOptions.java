// Stand-in for Google Play in-app update's AppUpdateOptions, written from AppUpdates' calls
// (newBuilder(type).build()); nothing reads the options back in this build.
package com.google.android.play.core.appupdate;

public final class AppUpdateOptions {
    private AppUpdateOptions() {}

    public static Builder newBuilder(int type) { return new Builder(); }

    public static final class Builder {
        private Builder() {}

        public AppUpdateOptions build() { return new AppUpdateOptions(); }
    }
}
