package app.tasks;

/**
 * Callback invoked with the result of a successful task.
 */
public interface OnSuccessListener<ResultT>
{

    /**
     * Receives the value of Task.getResult(), which may be null.
     */
    void onSuccess(ResultT result);
}
