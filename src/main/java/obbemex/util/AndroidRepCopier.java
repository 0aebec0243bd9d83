package obbemex.util;

import obbemex.backend.BackendContext;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AndroidRepCopier {
	/**
	 * Builds a report path from dssId and the current time; on a clash it appends " (1)", " (2)"
	 * and so on until no file exists.
	 */
	public static String generateRepName(BackendContext context){
		String dssId = context.getSetting("dssId");
		String repName = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()); 
		
		//if exists, find a plausible name by adding a number to it
		int num = 0;
		String filePath = AppPaths.baseDir + "/report/report_"+dssId+"_"+ repName;
		filePath += ".html";
		while(new File(filePath).exists()){
			filePath = AppPaths.baseDir +"/report/report_"+dssId+"_"+ repName;
			filePath += " (" + (++num) +")" + ".html";
		}
		return filePath;
	}

	/**
	 * Creates the report directory if needed, writes content, then passes the path to
	 * toastAndOpenAndroid; any exception goes to toastMes instead.
	 */
	public void save(String content, BackendContext context){
		try{
      String filePath = generateRepName(context);
    	new File(AppPaths.baseDir + "/report").mkdirs();
    	File f = new File(filePath);
    	f.createNewFile();
    	FileWriter fw = new FileWriter(f);
    	fw.write(content);
    	fw.close();
    	toastAndOpenAndroid(filePath, AppPaths.baseDir+"/report");
		}catch(Exception e){
			toastMes("[error saving report]"+e.getMessage());
		}
	}
	
	/**
	 * Called after a report has been saved.
	 * @param path the path of the saved report
	 * @param reportsDir the reports directory
	 */
	public abstract void toastAndOpenAndroid(String path, String reportsDir);
	
	/**
	 * Shows the specified message.
	 * @param message the specified message
	 */
	public abstract void toastMes(String message);
}
