package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Holder for the executor that runs listener callbacks.
 */
public final class TaskExecutors
{
    /**
     * Executor which runs listener callbacks directly on the calling thread.
     */
    public static final Executor MAIN_THREAD;

    static
    {
        // The Handler is created and then discarded.
        new Handler(Looper.getMainLooper());
        // Despite the field name, callbacks run synchronously on the thread that drains the task's
        // listeners.
        MAIN_THREAD = new DirectExecutor();
    }
}
