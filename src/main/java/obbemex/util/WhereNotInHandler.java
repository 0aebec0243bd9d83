/*
 * Appends a WHERE "key" NOT IN clause listing the controller's resource keys to the cached SELECT
 * statement and puts the result in the SQL text field.
 */
package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class WhereNotInHandler implements EventHandler<ActionEvent>{
  final DataAnalyticsController controller;
  
  @Override
  public void handle(ActionEvent event) {
    onAction(event); 
  }

  WhereNotInHandler(DataAnalyticsController controller) {
    this.controller = controller;
  }
  
  public void onAction(ActionEvent e) {
    // E.g. keys {"a","b"} produce ' WHERE "key" NOT IN ('a','b')'.
    String aux = " WHERE \"key\" NOT IN (";
    for (String key : controller.resourceKeys) {
      aux += "'"+key+"'";
      // No comma is added after an entry equal to the last key, which ends the list.
      if(!key.equals(controller.resourceKeys[controller.resourceKeys.length-1])) aux += ",";
    }
    aux += ")";
    controller.txt_sql.setText(controller.cachedNames[0] + aux);
  }
}
