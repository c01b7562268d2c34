package app.tasks;

import java.util.concurrent.Executor;

/**
 * Helper class that will forward task results to a
 * {@link OnSuccessListener#onSuccess(Object)} callback.
 *
 * @param <ResultT> The task result type.
 */
public final class SuccessDispatcher<ResultT> implements TaskListener<ResultT>
{
    public final Object lock;

    public final Executor executor;

    public final OnSuccessListener<? super ResultT> listener;

    public SuccessDispatcher(Executor executor, OnSuccessListener<? super ResultT> listener)
    {
        lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task<ResultT> task)
    {
        // Only successful tasks are forwarded; failures are left to a FailureDispatcher.
        if(task.isSuccessful())
        {
            synchronized(lock)
            {
                // With no listener there is nothing to notify, so no runnable is posted.
                if(listener == null)
                {
                    return;
                }
            }

            // Posted after the lock is released; the notifier reacquires it when it runs.
            executor.execute(new SuccessNotifier(this, task));
        }
    }
}
