package obbemex.util;

import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

/**
 * Gives a result column its text cells, each editable in a TextArea. A double click on a cell also
 * copies its value to the clipboard (the help samples are used that way).
 */
class TableCellFactory implements Callback<TableColumn<Object[], Object>, TableCell<Object[], Object>>, EventHandler<MouseEvent>{
  final DataAnalyticsController controller;
  
  @Override
  public TableCell<Object[], Object> call(TableColumn<Object[], Object> column) {return createCell(column);}
  
  @Override
  public void handle(MouseEvent event) {onMouseClicked(event);}
  
  TableCellFactory(DataAnalyticsController controller) {
    this.controller = controller;
  }
  
  public TableCell<Object[], Object> createCell(TableColumn<Object[], Object> column) {
    EditableTextCell cell = new EditableTextCell();
    cell.setOnMouseClicked(this);
    return cell;
  }
  
  /**
   * Reads the cell's item, not its text: the double click has already put the cell in edit mode.
   */
  public void onMouseClicked(MouseEvent e) {
    EditableTextCell cell = (EditableTextCell) e.getSource();
    if(e.getClickCount()==2 && cell.getItem()!=null) DataAnalyticsController.copyToClipboard(cell.getItem().toString());
  }
}
