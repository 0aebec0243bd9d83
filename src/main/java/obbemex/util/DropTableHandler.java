/*
 * DbMenuShowingHandler creates one of these per table; choosing it writes "DROP TABLE " plus the
 * bound table name into the controller's SQL text field without running it.
 */
package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class DropTableHandler implements EventHandler<ActionEvent> {
  final DbMenuShowingHandler owner;
  final String tblName;
  
  @Override
  public void handle(ActionEvent event) {onAction(event);}
  
  DropTableHandler(DbMenuShowingHandler owner, String tblName) {
    this.owner = owner;
    this.tblName = tblName;
  }
  
  public void onAction(ActionEvent e) {
    owner.controller.txt_sql.setText("DROP TABLE "+tblName);
  }
}
