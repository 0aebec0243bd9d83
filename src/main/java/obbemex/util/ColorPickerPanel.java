/*
 * Embeds a JavaFX ColorPicker in a Swing JFXPanel and exposes its value as a hex string.
 * ColorPickerSetup builds the picker later on the FX thread, so colorPicker stays null until that
 * runs.
 */
package obbemex.util;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;

public class ColorPickerPanel {
 public ColorPicker colorPicker;
 public Runnable onChange;
 public JFXPanel panel;
  public ColorPickerPanel(int width, int height, Runnable onChange) {
    this.onChange = onChange;
    panel = new JFXPanel();
    // Keeps the FX runtime alive while no FX window is open, since this picker lives inside Swing.
    Platform.setImplicitExit(false);
    Platform.runLater(new ColorPickerSetup(this, width, height));
  }
  
  public String getColor() {return UiHelper.colorToHex(colorPicker.getValue());}
  public void setColor(String color) {colorPicker.setValue(Color.web(color));}
}
