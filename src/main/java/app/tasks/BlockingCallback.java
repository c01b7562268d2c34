package app.tasks;

import java.util.concurrent.CountDownLatch;

/**
 * Callback that counts down a latch once a task succeeds or fails.
 */
public final class BlockingCallback implements OnSuccessListener, OnFailureListener
{
    /**
     * Count of one: the first success or failure releases waiters, and later calls change nothing.
     */
    public final CountDownLatch latch = new CountDownLatch(1);

    /**
     * The byte array argument is ignored.
     */
    public BlockingCallback(byte[] bytes)
    {
    }

    @Override
    public final void onFailure(Exception exception)
    {
        this.latch.countDown();
    }

    @Override
    public final void onSuccess(Object o)
    {
        this.latch.countDown();
    }
}
