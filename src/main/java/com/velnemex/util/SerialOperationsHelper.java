package com.velnemex.util;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a known number of operations off the caller's thread and runs a completion once all of
 * them have rejoined. Each rejoin runs its runnable under the helper's lock, so the results they
 * gather need no lock of their own.
 */
public class SerialOperationsHelper {

    private static final String TAG = "SerialOperationsHelper";

    /**
     * One pool shared by every helper; threads are created as needed and reused.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final String mName;
    private final Runnable mOnComplete;
    private int mRemaining;
    private boolean mCompleted;

    public SerialOperationsHelper(String name, int count, Runnable onComplete) {
        mName = name;
        mRemaining = count;
        mOnComplete = onComplete;
        // With nothing to wait for, onComplete runs at once, on the constructing thread.
        if (count <= 0) {
            complete();
        }
    }

    public void dispatch(Runnable operation) {
        sExecutor.execute(operation);
    }

    public void rejoin(Runnable runnable) {
        synchronized (this) {
            // Extra rejoins beyond the count are dropped, and their runnable is not run.
            if (mCompleted) {
                Log.w(TAG, mName + ": rejoin after completion ignored");
                return;
            }
            if (runnable != null) {
                runnable.run();
            }
            // With count 3, the third rejoin brings mRemaining to 0 and completes.
            if (--mRemaining > 0) {
                return;
            }
        }
        // onComplete runs outside the lock, on the thread of the last rejoin; mCompleted makes it
        // run once.
        complete();
    }

    private void complete() {
        synchronized (this) {
            if (mCompleted) {
                return;
            }
            mCompleted = true;
        }
        if (mOnComplete != null) {
            mOnComplete.run();
        }
    }
}
