package app.tasks;

/**
 * Represents the outcome of an asynchronous operation.
 *
 * <p>Instances of Task hold either the result or the exception of an
 * asynchronous operation.
 *
 * @param <ResultT> The task result type.
 */
public final class Task<ResultT>
{
    public final Object lock = new Object();
    /**
     * Listeners wait here until completion. setResult, setException and notifyIfComplete each
     * drain the queue.
     */
    public final ListenerQueue<ResultT> listeners;

    /**
     * Set to true once the task has received a result or an exception.
     * Guarded by {@link #lock}.
     */
    public boolean complete;

    /** Guarded by {@link #lock}. */
    public ResultT result;

    /** Guarded by {@link #lock}. */
    public Exception exception;

    public Task()
    {
        listeners = new ListenerQueue<>();
    }

    /**
     * Completes the task with a result and notifies all the listeners.
     */
    public final void setResult(ResultT result)
    {
        synchronized(lock)
        {
            // A task completes once. A second setResult or setException throws instead of
            // overwriting.
            if(!!complete)
            {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            this.result = result;
        }
        // Drained after the lock is released, so the task lock is not held while listeners run.
        listeners.drain(this);
    }

    /**
     * Completes the task with an exception and notifies all the listeners.
     */
    public final void setException(Exception exception)
    {
        synchronized(lock)
        {
            if(!!complete)
            {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            // A null exception leaves the task reported as successful, with a null result.
            this.exception = exception;
        }
        listeners.drain(this);
    }

    /**
     * Returns the result, or throws if the task is not complete or is a failure.
     */
    public final ResultT getResult()
    {
        synchronized(lock)
        {
            if(!complete)
            {
                throw new IllegalStateException("Task is not yet complete");
            }
            // A failed task throws the wrapped exception and never returns the stored result.
            if(exception != null)
            {
                throw new TaskExecutionException(exception);
            }
            return result;
        }
    }

    /**
     * Drains queued listeners only when the task has completed; before that they stay queued.
     */
    public final void notifyIfComplete()
    {
        synchronized(lock)
        {
            if(!complete)
            {
                return;
            }
        }
        listeners.drain(this);
    }

    /**
     * Returns {@code true} if this task is complete and has no exception.
     *
     * @return {@code true} if this task has completed with a result
     */
    public final boolean isSuccessful()
    {
        synchronized(lock)
        {
            // False both while pending and after a failure.
            return complete && exception == null;
        }
    }
}
