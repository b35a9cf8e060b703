package app.kalender;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Threads: the main looper's Handler and one background executor. */
final class Lib {
    private Lib() {}

    /** Posts to the main thread. */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Runs blocking work (I/O, sync, decoding) off the main thread. */
    static final ExecutorService BG = Executors.newCachedThreadPool();

    /** Runs r on the main thread: at once when already there, otherwise posted. */
    static void ui(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }
}
