/*
 * Menu action that passes the refresh request to the controller's btnRefreshDBTables, which does
 * all the work.
 */
package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class RefreshTablesHandler implements EventHandler<ActionEvent>{
  final DataAnalyticsController controller;
  
  @Override
  public void handle(ActionEvent event) {onAction(event);}
  
  RefreshTablesHandler(DataAnalyticsController controller) {
    this.controller = controller;
  }
  
  public void onAction(ActionEvent e) {
    controller.btnRefreshDBTables();
  }
}
