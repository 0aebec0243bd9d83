/*
 * Writes the controller's current query result to a CSV file through UiHelper, putting the column
 * names on the first line when they are known.
 */
package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;

/**
 * Saves the shown result as CSV, the column names as its first line.
 */
class ExportTablesHandler implements EventHandler<ActionEvent>{
  final DataAnalyticsController controller;
  
  @Override
  public void handle(ActionEvent event) {onAction(event);}
  
  ExportTablesHandler(DataAnalyticsController controller) {
    this.controller = controller;
  }
  
  public void onAction(ActionEvent e) {
    if(controller.queryResult == null) return;
    // head counts the heading lines, so the data rows are copied from index head; for example 3
    // result rows with names give a table of 4 lines.
    int head = controller.columnNames == null ? 0 : 1;
    String[][] table = new String[controller.queryResult.length + head][];
    if(head == 1) table[0] = controller.columnNames;
    System.arraycopy(controller.queryResult, 0, table, head, controller.queryResult.length);
    Scene scene = controller.btn_csvExport.getScene();
    UiHelper.saveCsvTable(scene == null ? null : scene.getWindow(), table);
  }
}
