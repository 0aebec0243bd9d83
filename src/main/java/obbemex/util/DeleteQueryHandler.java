/*
 * Writes the cached DELETE statement, index 3 of controller.cachedNames as filled when a table
 * node's menu opens, into the SQL text field.
 */
package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class DeleteQueryHandler implements EventHandler<ActionEvent>{
  final DataAnalyticsController controller;
  
  @Override
  public void handle(ActionEvent event) {onAction(event);}
  
  DeleteQueryHandler(DataAnalyticsController controller) {
    this.controller = controller;
  }
  
  public void onAction(ActionEvent event) {
    controller.txt_sql.setText(controller.cachedNames[3]);
  }
}
