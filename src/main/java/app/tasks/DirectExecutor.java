package app.tasks;

import java.util.concurrent.Executor;

/**
 * Executor which calls a runnable immediately, on the same thread from which
 * {@link #execute(Runnable)} is called.
 */
public final class DirectExecutor implements Executor
{
    public DirectExecutor()
    {
    }

    @Override
    public final void execute(Runnable command)
    {
        // An exception from the runnable propagates to whoever called execute.
        command.run();
    }
}
