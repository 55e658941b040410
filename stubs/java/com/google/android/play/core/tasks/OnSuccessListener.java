// Stand-in for Play Core's OnSuccessListener (needs the Play Store app): called with the result of a successful task.
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
