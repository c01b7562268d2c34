/*
 * Run by FailureDispatcher's executor after a task fails; passes the task's stored exception to
 * the dispatcher's listener.
 */
package app.tasks;

/**
 * Passes the exception of a failed task to the failure listener of a dispatcher.
 */
public final class FailureNotifier implements Runnable
{
    public final FailureDispatcher dispatcher;
    public final Task task;

    public FailureNotifier(FailureDispatcher dispatcher, Task task)
    {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public final void run()
    {
        // Locks are taken dispatcher first, then task. The exception is read under task.lock
        // because Task guards it there, and the callback runs while the dispatcher lock is held.
        synchronized(dispatcher.lock)
        {
            OnFailureListener listener = dispatcher.listener;
            if(listener != null)
            {
                Exception exception;
                synchronized(task.lock)
                {
                    exception = task.exception;
                }
                listener.onFailure(exception);
            }
        }
    }
}
