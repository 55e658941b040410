// Stand-in for Play Core's Task (needs the Play Store app): completes once, then calls its listeners on the main looper.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners run on the main thread in the order they were added. A listener added after completion
 * is posted to the main looper and still runs.
 */
public class Task<ResultT> {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<ResultT>> mListeners = new ArrayList<>();
    private boolean mComplete;
    private ResultT mResult;
    private Exception mException;

    Task() {
    }

    /** Called once by Tasks, on the main thread. */
    void complete(ResultT result, Exception exception) {
        List<OnCompleteListener<ResultT>> listeners;
        synchronized (this) {
            if (mComplete) {
                throw new IllegalStateException("Task is already complete");
            }
            mComplete = true;
            mResult = result;
            mException = exception;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (OnCompleteListener<ResultT> listener : listeners) {
            listener.onComplete(this);
        }
    }

    public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        synchronized (this) {
            if (!mComplete) {
                mListeners.add(listener);
                return this;
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        return addOnCompleteListener(new OnCompleteListener<ResultT>() {
            @Override
            public void onComplete(Task<ResultT> task) {
                if (task.isSuccessful()) {
                    listener.onSuccess(task.getResult());
                }
            }
        });
    }

    public Task<ResultT> addOnFailureListener(final OnFailureListener listener) {
        return addOnCompleteListener(new OnCompleteListener<ResultT>() {
            @Override
            public void onComplete(Task<ResultT> task) {
                if (!task.isSuccessful()) {
                    listener.onFailure(task.getException());
                }
            }
        });
    }

    public synchronized boolean isSuccessful() {
        return mComplete && mException == null;
    }

    /** Throws while the task is running, and wraps the failure when it failed. */
    public synchronized ResultT getResult() {
        if (!mComplete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (mException != null) {
            // Wraps the failure in a plain RuntimeException, while Play Core's Task throws its
            // RuntimeExecutionException with the failure as the cause.
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    /** Null while running or after success. */
    public synchronized Exception getException() {
        return mException;
    }
}
