package app.tasks;

/**
 * Callback invoked with the exception of a failed task.
 */
public interface OnFailureListener
{

    /**
     * Receives the exception that the task failed with.
     */
    void onFailure(Exception exception);
}
