/*
 * Runs an endless background loop that, every five minutes, flushes analytics, re-sends stored
 * offline analytics rows to the analytics server while the dataAnalyticsServerState setting reads
 * ONLINE, then runs the owner's site and view update tasks. It shares the owner's settings,
 * registry and data sources.
 */
package obbemex.backend;

import obbemex.util.AppHelper;

class AnalyticsDumpWorker implements Runnable
{
    final BackendContext owner;

    AnalyticsDumpWorker(BackendContext parent)
    {
        owner = parent;
    }

    public void run()
    {
        // The hook is added once per call to run, before the loop, because run never returns
        // normally.
        Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHookTask(this)));
        while (true)
        {
            System.out.println("<<<<<<<<<<<<<<<<<<<Attempting to send dumped analytics>>>>>>>>>>>>>>>>>");
            owner.flushAnalytics();

            if (owner.getSetting("dataAnalyticsServerState").equals("ONLINE"))
            {
                String[][] last = owner.registry.queryDefaultAlternate("offlineDataAnDump", new Object[0]);
                if (last != null && last.length != 0)
                {
                    System.out.println("detected offline dump:" + last.length);
                    for (String[] s : last)
                    {
                        String result = AppHelper.postData((owner.getSetting("dataAnalyticsServer")), new String[]
                            {
                                "DATA_AN", owner.getSetting("dssId"), s[1]
                            }
                        );
                        // Each row carries its config key in s[0] and its payload in s[1]; the row
                        // is deleted only when the server answers exactly "true", so any other
                        // answer leaves it stored for the next cycle.
                        if (result.equals("true") && owner.dataSources.execute("DELETE FROM config WHERE key=?", new Object[][]{new Object[]{s[0]}}))
                            System.out.println(">>sent to server:" + s[0]);
                        else System.out.println(">>failed to send:" + s[0]);
                    }
                }
            }
            owner.siteUpdate.run();
            owner.viewUpdate.run();
            System.out.println("<<<<<<<Send Offline dump is sleeping>>>>>");
            try
            {
                // An interrupt is only logged, and the loop goes on to the next cycle.
                Thread.sleep(300000);//sleep for 5mins
            }
            catch (Exception e)
            {
                System.out.println("interwebs listner sleep interupted " + e.getMessage());
            }
        }
    }
}
