/*
 * Writes each committed cell edit back into the Object[][] array shared with the table, so the
 * array holds what the user entered.
 */
package obbemex.util;

import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

class TableEditHandler implements EventHandler<TableColumn.CellEditEvent<Object[], Object> >{
  final DataAnalyticsController controller;
  
  final TableView table;
  final Object[][] data;
  
  @Override
  public void handle(TableColumn.CellEditEvent<Object[], Object> event) {updateCell(event);}
  
  TableEditHandler(DataAnalyticsController controller, TableView tableView, Object[][] data) {
    this.controller = controller;
    this.table = tableView;
    this.data = data;
  }
  
  public void updateCell(TableColumn.CellEditEvent<Object[], Object> event) {
    // The row comes from the table's selection and the column from the editing cell; e.g. editing
    // row 2, column 3 stores the new value at data[2][3].
    int row = table.getSelectionModel().getSelectedIndex();
    int col = table.getEditingCell().getColumn();
    data[row][col] = event.getNewValue();
  }
}
