/*
 * Writes the cached UPDATE statement, index 2 of controller.cachedNames as filled when a table
 * node's menu opens, into the SQL text field.
 */
package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class UpdateQueryHandler implements EventHandler<ActionEvent>{
  final DataAnalyticsController controller;
  
  @Override
  public void handle(ActionEvent event) {onAction(event);}

  UpdateQueryHandler(DataAnalyticsController controller) {
    this.controller = controller;
  }
  
  public void onAction(ActionEvent e) {
    controller.txt_sql.setText(controller.cachedNames[2]);
  }
}
