// Stand-in for Google Play services (tasks): the result of an asynchronous call, already complete
// when handed out. Written from this project's callers; only the members they call. Listeners run on
// the main looper.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Add a completion listener. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    /** Succeeded. */
    public boolean isSuccessful() {
        return exception == null;
    }

    /** The result. */
    public T getResult() {
        // This throws IllegalStateException; Play services throws RuntimeExecutionException for a
        // failed task.
        if (exception != null)
            throw new IllegalStateException(exception);
        return result;
    }

    /** The failure, or null. */
    public Exception getException() {
        return exception;
    }
}
