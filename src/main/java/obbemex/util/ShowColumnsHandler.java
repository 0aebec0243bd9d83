package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;

class ShowColumnsHandler implements EventHandler<ActionEvent>{
  final DataAnalyticsController controller;
  
  @Override
  public void handle(ActionEvent event) {onAction(event);}
  
  ShowColumnsHandler(DataAnalyticsController controller) {
    this.controller = controller;
  }
  
  /**
   * The H2 menu of a table node: SHOW COLUMNS of the selected table, its name quoted like the
   * other templates.
   */
  public void onAction(ActionEvent e) {
    TreeItem selected = (TreeItem) controller.treeDBView.getSelectionModel().getSelectedItem();
    controller.txt_sql.setText("SHOW COLUMNS FROM \""+selected.getValue()+"\"");
  }
}
