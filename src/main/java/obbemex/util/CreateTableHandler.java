/*
 * Fills the controller's SQL text field with a fixed CREATE TABLE statement for "javaDSS_main";
 * the statement is only written into the field, not executed.
 */
package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class CreateTableHandler implements EventHandler<ActionEvent>{
  final DataAnalyticsController controller;
  
  @Override
  public void handle(ActionEvent event) {onAction(event);}
  
  CreateTableHandler(DataAnalyticsController controller) {
    this.controller = controller;
  }
  
  public void onAction(ActionEvent e) {
    // Quoted identifiers keep their case as written, and entryNo is an auto-incremented bigint
    // primary key.
    controller.txt_sql.setText("CREATE TABLE \""+"javaDSS_main"+"\" ("
        + "\"entryNo\" bigint auto_increment PRIMARY KEY, "
        + "\"platform\" VARCHAR, "
        + "\"date_generated\" Timestamp, "
        + "\"agent_name\" VARCHAR, "
        + "\"agent_contact\" VARCHAR)");
  }
}
