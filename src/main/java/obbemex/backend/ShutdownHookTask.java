/*
 * Shuts the backend down when the JVM hook registered by AnalyticsDumpWorker fires, then runs
 * SHUTDOWN COMPACT on the instance data source's active database and prints the result.
 */
package obbemex.backend;

class ShutdownHookTask implements Runnable
{
    final AnalyticsDumpWorker worker;

    ShutdownHookTask(AnalyticsDumpWorker parent)
    {
        worker = parent;
    }

    public void run()
    {
        System.out.println(">>[Running shutdown script]");
        worker.owner.shutdown();
        System.out.println(">>compacting database [on closing]:" + worker.owner.dataSources.activeDb.execute("SHUTDOWN COMPACT", null));
    }
}
