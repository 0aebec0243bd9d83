/*
 * Handles keys in the cell's TextArea: Ctrl+Space commits the text, Escape cancels the edit, and
 * other keys, Enter included, stay with the TextArea.
 */
package obbemex.util;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class KeyCommitHandler implements EventHandler<KeyEvent>{
  final EditableTextCell cell;
  
  @Override
  public void handle(KeyEvent event) {onKeyPressed(event);}
  
  KeyCommitHandler(EditableTextCell cell) {
    this.cell = cell;
  }
  
  public void onKeyPressed(KeyEvent t) {
    if(t.isControlDown() && t.getCode().equals(KeyCode.SPACE)) {
      System.out.println("commitng");
      cell.commitIfString();
    }
    else if(t.getCode().equals(KeyCode.ESCAPE)) cell.cancelEdit();
  }
}
