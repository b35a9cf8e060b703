// Stand-in for com.google.android.gms.tasks.Task (play-services-tasks); a phone build takes the real library.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** A task that completes once, with a result or an exception; listeners run on the main thread. */
public class Task<TResult> {
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean done;
    private TResult result;
    private Exception error;

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> l) {
        return when(() -> { if (error == null) l.onSuccess(result); });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener l) {
        return when(() -> { if (error != null) l.onFailure(error); });
    }

    /** Stand-in only: completes the task with a result. */
    public synchronized void setResult(TResult r) { result = r; finish(); }

    /** Stand-in only: completes the task with a failure. */
    public synchronized void setException(Exception e) { error = e; finish(); }

    private synchronized Task<TResult> when(Runnable r) {
        if (done) run(r); else waiting.add(r);
        return this;
    }

    private void finish() {
        done = true;
        for (Runnable r : waiting) run(r);
        waiting.clear();
    }

    // at once on the main thread, else posted to it
    private static void run(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
