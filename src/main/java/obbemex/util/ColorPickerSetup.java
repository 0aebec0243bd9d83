/*
 * Runs on the FX application thread to create the owner's ColorPicker, hook its action to
 * ColorChangedHandler and show it in a scene of the stored width and height.
 */
package obbemex.util;

import javafx.scene.Scene;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.StackPane;

class ColorPickerSetup implements Runnable{
  final ColorPickerPanel owner;
  final int width;
  final int height;
  
  @Override
  public void run() {
    owner.colorPicker = new ColorPicker();
    // The handler keeps this setup object and reads owner.onChange through it each time an action
    // fires.
    owner.colorPicker.setOnAction(new ColorChangedHandler(this));
    StackPane pane = new StackPane();
    pane.getChildren().add(owner.colorPicker);
    owner.panel.setScene(new Scene(pane, width, height));
  }
  
  ColorPickerSetup(ColorPickerPanel owner, int width, int height) {
    this.owner = owner;
    this.width = width;
    this.height = height;
  }
}
