package app.tasks;

/**
 * Thrown when the result of a failed {@link Task} is retrieved.
 */
public class TaskExecutionException extends TaskRuntimeException
{
    /**
     * Wraps the exception the task failed with. getResult throws this instead of the original.
     */
    public TaskExecutionException(Throwable cause)
    {
        super(cause);
    }
}
