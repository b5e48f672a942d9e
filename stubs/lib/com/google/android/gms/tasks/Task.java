// Stand-in for the Play services Task type, written from se.fensara.app.AppUpdates' calls:
// only the two listener registrations it uses.
package com.google.android.gms.tasks;

public interface Task<T> {
    Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener);

    Task<T> addOnFailureListener(OnFailureListener listener);
}
