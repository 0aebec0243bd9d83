/*
 * Commits the cell's edit when its TextArea loses focus, so clicking elsewhere keeps the typed
 * text; the commit happens only for String items.
 */
package obbemex.util;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class FocusLostListener implements ChangeListener<Boolean>{
  final EditableTextCell cell;
  
  @Override
  public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {onFocusChanged(observable, oldValue, newValue);}
  
  FocusLostListener(EditableTextCell cell) {
    this.cell = cell;
  }
  
  public void onFocusChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    // A false newValue means focus was lost.
    if(!newValue) cell.commitIfString();
  }
}
