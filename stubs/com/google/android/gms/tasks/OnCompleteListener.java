// Stand-in for Google Play services (tasks): completion callback. Written from this project's
// callers; only the members they call.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
