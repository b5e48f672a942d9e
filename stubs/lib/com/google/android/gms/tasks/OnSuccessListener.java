// Stand-in for the Play services task success listener, written from AppUpdates' calls.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
