// Stand-in for Play Core's OnCompleteListener (needs the Play Store app): called once a task succeeds or fails.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
