/*
 * Rebuilds the database tree's context menu each time it is about to show, based on the current
 * tree selection. With nothing or the root selected, it offers table-level actions and a drop
 * submenu with one entry per table. With a table node selected, it offers query templates and
 * stores generated statements in controller.cachedNames, which the Select, Insert, Update and
 * Delete handlers read by index. A selection below the table level leaves the menu unchanged.
 */
package obbemex.util;

import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.stage.WindowEvent;

class DbMenuShowingHandler implements EventHandler<WindowEvent>{
  final DataAnalyticsController controller;
  
  @Override
  public void handle(WindowEvent event) {onShowing(event);}
  
  DbMenuShowingHandler(DataAnalyticsController controller) {
    this.controller = controller;
  }
  public void onShowing(WindowEvent event) {
    System.out.println("showing");
    TreeItem selected = (TreeItem) controller.treeDBView.getSelectionModel().getSelectedItem();
    if(selected==null || selected.equals(controller.treeDBView.getRoot())){
      
      // One item per root child, that is per table, each with its own DropTableHandler bound to
      // that table's name.
      MenuItem[] dropTableItems = new MenuItem[controller.treeDBView.getRoot().getChildren().size()];
      for (int i = 0; i < dropTableItems.length; i++) {
        final String tblName = ((TreeItem)(controller.treeDBView.getRoot().getChildren().get(i))).getValue().toString();
        dropTableItems[i] = new MenuItem(tblName);
        dropTableItems[i].setOnAction(new DropTableHandler(this,tblName));
      }
      controller.dropTableMenu.getItems().setAll(dropTableItems);
      
      controller.tableContextMenu.getItems().setAll(controller.refreshTablesItem, controller.createTableItem, controller.dropTableMenu, controller.h2TablesMenu);
    }
    else if(controller.treeDBView.getRoot().getChildren().contains(selected)){
      controller.tableContextMenu.getItems().clear();
      controller.tableContextMenu.getItems().add(controller.selectItem);
      // The default-select item is added only for the table named "localization".
      if(selected.getValue().equals("localization")) controller.tableContextMenu.getItems().add(controller.selectDefaultItem);
      controller.tableContextMenu.getItems().addAll(controller.insertItem, controller.updateItem, controller.deleteItem, controller.createTableCommandItem, controller.h2Menu);
      String[] cellNames = new String[selected.getChildren().size()];
      // Each child of a table node holds a CellBinding whose cellRef is used as a column name.
      for (int i = 0; i < cellNames.length; i++)
        cellNames[i] = ((CellBinding)((TreeItem)(selected.getChildren().get(i))).getValue()).cellRef;
      // The statement kinds follow the indexes the query handlers read: 0 SELECT, 1 INSERT, 2
      // UPDATE, 3 DELETE.
      controller.cachedNames = CsvTables.buildSqlStatements(new String[]{"SELECT", "INSERT", "UPDATE", "DELETE", "CREATE TABLE"},selected.getValue().toString(), cellNames);
    }
  }
}
