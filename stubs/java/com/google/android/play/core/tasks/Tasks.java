// Stand-in helper for Play Core's tasks (needs the Play Store app): makes tasks that complete on the next turn of the main looper.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * The completion is posted to the main looper, so listeners added right after the call still fire,
 * and anything the caller posts afterwards runs after the task's listeners.
 */
public final class Tasks {
    private Tasks() {
    }

    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        return completeLater(result, null);
    }

    public static <ResultT> Task<ResultT> forException(Exception exception) {
        if (exception == null) {
            throw new IllegalArgumentException("exception must not be null");
        }
        return completeLater(null, exception);
    }

    private static <ResultT> Task<ResultT> completeLater(final ResultT result, final Exception exception) {
        final Task<ResultT> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.complete(result, exception);
            }
        });
        return task;
    }
}
