package app.tasks;

import java.util.concurrent.Executor;

/**
 * Helper class that will forward task results to a
 * {@link OnFailureListener#onFailure(Exception)} callback.
 *
 * @param <ResultT> The task result type.
 */
public final class FailureDispatcher<ResultT> implements TaskListener<ResultT>
{
    public final Object lock;

    public final Executor executor;

    public final OnFailureListener listener;

    public FailureDispatcher(Executor executor, OnFailureListener listener)
    {
        lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task<ResultT> task)
    {
        // Successful completions are ignored here; a SuccessDispatcher handles those.
        if(!task.isSuccessful())
        {
            synchronized(lock)
            {
                // With no listener there is nothing to notify, so no runnable is posted.
                if(listener == null)
                {
                    return;
                }
            }

            // Posted after the lock is released; the notifier takes the same lock again when it
            // runs.
            executor.execute(new FailureNotifier(this, task));
        }
    }
}
