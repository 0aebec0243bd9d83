/*
 * Runs the owning panel's onChange callback when the ColorPicker fires an action, reaching the
 * panel through the ColorPickerSetup that installed this handler; a null callback is skipped.
 */
package obbemex.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ColorChangedHandler implements EventHandler<ActionEvent>{
  final ColorPickerSetup setup;
  
  @Override
  public void handle(ActionEvent event) {onAction(event);}
  
  ColorChangedHandler(ColorPickerSetup setup) {
    this.setup = setup;
  }
  
  public void onAction(ActionEvent t) {
    if(setup.owner.onChange != null) setup.owner.onChange.run();
  }
}
