package app.tasks;

/**
 * Listener that can be attached to a task in order to listen for events
 * related to the task.
 *
 * @param <ResultT> The task result type.
 */
public interface TaskListener<ResultT>
{
    /**
     * Called when the given task has completed.
     */
    void onComplete(Task<ResultT> task);
}
