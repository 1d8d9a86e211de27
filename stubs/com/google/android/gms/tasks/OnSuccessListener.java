// Stand-in for Google Play services tasks (a device service, not part of this library).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
