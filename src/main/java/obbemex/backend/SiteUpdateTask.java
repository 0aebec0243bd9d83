/*
 * Calls the backend context's updateSite when run.
 */
package obbemex.backend;

class SiteUpdateTask implements Runnable
{
    final BackendContext owner;

    SiteUpdateTask(BackendContext parent)
    {
        owner = parent;
    }

    public void run()
    {
        owner.updateSite();
    }
}
