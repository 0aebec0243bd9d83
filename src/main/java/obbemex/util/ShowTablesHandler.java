package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * H2 menu action that delegates to the controller's SHOW TABLES entry.
 */
class ShowTablesHandler implements EventHandler<ActionEvent>{
  final DataAnalyticsController controller;
  
  @Override
  public void handle(ActionEvent event) {onAction(event);}
  
  ShowTablesHandler(DataAnalyticsController controller) {
    this.controller = controller;
  }
  
  public void onAction(ActionEvent e) {
    controller.btn_ih2showtab();
  }
}
