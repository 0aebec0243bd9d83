package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Import menu action: copies the shown result into one table of one connection with the INSERT
 * statement built for that table.
 */
class RunQueryHandler implements EventHandler<ActionEvent>{
  final DataAnalyticsController controller;
  final String db;
  final String table;
  final String insertSql;
  
  @Override
  public void handle(ActionEvent event) {onAction(event);}
  
  RunQueryHandler(DataAnalyticsController controller, String db, String table, String insertSql) {
    this.controller = controller;
    this.db = db;
    this.table = table;
    this.insertSql = insertSql;
  }
  
  public void onAction(ActionEvent e) {
    controller.insertBatch(db, table, insertSql);
  }
}
