package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ShowDefaultSqlHandler implements EventHandler<ActionEvent>{
  final DataAnalyticsController controller;
  
  @Override
  public void handle(ActionEvent event) {onAction(event);}
  
  ShowDefaultSqlHandler(DataAnalyticsController controller) {
    this.controller = controller;
  }
  
  /**
   * Index 4 is the CREATE TABLE template, built when a table node's menu last showed.
   */
  public void onAction(ActionEvent e) {
    controller.txt_sql.setText(controller.cachedNames[4]);
  }
}
