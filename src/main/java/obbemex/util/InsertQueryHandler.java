/*
 * Writes the cached INSERT statement, index 1 of controller.cachedNames as filled when a table
 * node's menu opens, into the SQL text field.
 */
package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class InsertQueryHandler implements EventHandler<ActionEvent>{
  final DataAnalyticsController controller;
  
  @Override
  public void handle(ActionEvent event) {onAction(event);}
  
  InsertQueryHandler(DataAnalyticsController controller) {
    this.controller = controller;
  }
  
  public void onAction(ActionEvent e) {
    controller.txt_sql.setText(controller.cachedNames[1]);
  }
}
