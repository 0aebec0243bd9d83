/*
 * Runs one named command for the backend: pnlAdmin points the analytics controller at the
 * configured server and shows its panel, xcl saves an Excel sheet chosen by the first entry of the
 * p parameter, and anything else is logged as unknown.
 */
package obbemex.backend;

import obbemex.util.DataAnalyticsController;
import obbemex.util.ExcelSim;
import obbemex.util.ParamMap;
import obbemex.util.UiHelper;

class CommandTask implements Runnable
{
    final BackendContext owner;
    final String command;
    final ParamMap outputTarget;

    CommandTask(BackendContext domain,String cmd,ParamMap outTarget)
    {
        owner =domain;
        command=cmd;
        outputTarget=outTarget;
    }

    public void run()
    {

        if (command.equals("pnlAdmin"))
        {
            DataAnalyticsController.serverUrl =owner.getSetting("server");

            UiHelper.showDataAnalytics();
        }
        else if (command.equals("xcl"))
        {
            ExcelSim target=owner.excel;
            // ref needs at least one entry; an empty array makes ref[0] throw.
            String[] ref=outputTarget.getArray("p");
            // any named sheet other than the main one is looked up by name
            if (!ref[0].equals("")&&!ref[0].equals("[main xcl]"))
            {
                System.out.println("excel is:["+ref[0]+"]");
                target=owner.excelByName.get(ref[0]);
                // An unknown name saves nothing.
                if (target == null)
                {
                    System.err.println(">>>>>>>>>>>>>>>>>>unknown excel:" + ref[0]);
                    return;
                }
            }
            // The skip-message flag is set on the chosen sheet before it is handed to the save
            // helper.
            target.showSkipMessage=true;
            UiHelper.saveExcel(target);
        }
        else System.err.println(">>>>>>>>>>>>>>>>>>unknown CMD command:" + command);
    }
}
