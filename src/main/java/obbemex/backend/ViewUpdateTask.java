/*
 * Calls the backend context's updateView when run.
 */
package obbemex.backend;

class ViewUpdateTask implements Runnable
{
    final BackendContext owner;

    ViewUpdateTask(BackendContext parent)
    {
        owner = parent;
    }

    public void run()
    {
        owner.updateView();
    }
}
