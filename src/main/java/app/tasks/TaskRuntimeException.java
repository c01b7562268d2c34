package app.tasks;

/**
 * Base class for exceptions related to a given {@link Task}. */
public abstract class TaskRuntimeException extends RuntimeException
{
    /**
     * Creates an exception with a message.
     */
    public TaskRuntimeException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception with an underlying cause.
     */
    public TaskRuntimeException(Throwable cause)
    {
        // Per RuntimeException, the message becomes the cause's toString().
        super(cause);
    }
}
