/*
 * Calls the backend context's shutdown when run.
 */
package obbemex.backend;

class ShutdownTask implements Runnable
{
    final BackendContext owner;

    ShutdownTask(BackendContext parent)
    {
        owner = parent;
    }

    public void run()
    {
        owner.shutdown();
    }
}
