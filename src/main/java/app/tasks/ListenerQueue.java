/*
 * Holds TaskListeners until their Task completes; Task calls drain after setting its result or
 * exception, and again from notifyIfComplete for listeners added later.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Queue for managing listeners for tasks.
 *
 * @param <ResultT> The task result type.
 */
public final class ListenerQueue<ResultT>
{
    public final Object lock = new Object();

    public Queue<TaskListener<ResultT>> pending;
    public boolean running;

    public ListenerQueue()
    {
    }

    public final void addListener(TaskListener<ResultT> listener)
    {
        synchronized(lock)
        {
            if(pending == null)
            {
                pending = new ArrayDeque<>();
            }
            pending.add(listener);
        }
    }

    public final void drain(Task<ResultT> task)
    {
        synchronized(lock)
        {
            // running lets only one thread drain at a time. A second caller returns at once, and
            // the active loop also delivers anything that caller enqueued.
            if(pending == null || running)
            {
                return;
            }
            running = true;
        }

        TaskListener<ResultT> listener;
        while(true)
        {
            synchronized(lock)
            {
                listener = pending.poll();
                if (listener == null)
                {
                    running = false;
                    return;
                }
            }
            // Called outside the lock, so a listener may add further listeners without
            // deadlocking.
            listener.onComplete(task);
        }
    }
}
