package app.tasks;

/**
 * Passes the result of a successful task to the success listener of a dispatcher.
 */
public final class SuccessNotifier implements Runnable
{
    public final SuccessDispatcher dispatcher;
    public final Task task;

    public SuccessNotifier(SuccessDispatcher dispatcher, Task task)
    {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public final void run()
    {
        // Holding the dispatcher lock means onSuccess calls through one dispatcher never overlap.
        synchronized(dispatcher.lock)
        {
            if(dispatcher.listener != null)
            {
                // getResult cannot throw here, because this runnable is only posted for a task
                // that has already succeeded.
                dispatcher.listener.onSuccess(task.getResult());
            }
        }
    }
}
