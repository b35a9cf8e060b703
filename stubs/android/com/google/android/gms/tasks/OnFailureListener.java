// Stand-in for com.google.android.gms.tasks.OnFailureListener (play-services-tasks); a phone build takes the real library.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
