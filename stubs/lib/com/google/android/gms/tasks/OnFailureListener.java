// Stand-in for the Play services task failure listener, written from AppUpdates' calls.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception error);
}
