package obbemex.util;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Gives a result column the value at its index of each row; rows are the String[] lines of the
 * result. A row shorter than the column count (ragged CSV lines) shows an empty cell.
 */
class CellValueFactory implements Callback<TableColumn.CellDataFeatures<Object[], Object>, ObservableValue<Object>>{
  final DataAnalyticsController controller;
  final int column;
  
  @Override
  public ObservableValue<Object> call(TableColumn.CellDataFeatures<Object[], Object> features) {return cellValue(features);}
  
  CellValueFactory(DataAnalyticsController controller, int column) {
    this.controller = controller;
    this.column = column;
  }
  
  public ObservableValue<Object> cellValue(TableColumn.CellDataFeatures<Object[], Object> features) {
    Object[] row = features.getValue();
    return new ReadOnlyObjectWrapper<Object>(column < row.length ? row[column] : null);
  }
}
