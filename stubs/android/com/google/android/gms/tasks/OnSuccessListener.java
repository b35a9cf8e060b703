// Stand-in for com.google.android.gms.tasks.OnSuccessListener (play-services-tasks); a phone build takes the real library.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
