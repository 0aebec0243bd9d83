package obbemex.util;

import java.awt.Desktop;
import java.net.URI;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

/**
 * Starts the server once: the action runs on its own thread, then the FX thread shows the address
 * (UiHelper.lastPath) as a link that opens the browser.
 */
class RunButtonHandler implements EventHandler<MouseEvent>{
  final Button button;
  final Runnable action;
  final VBox rows;

  @Override
  public void handle(MouseEvent event) {onClick(event);}

  RunButtonHandler(Button button, Runnable action, VBox rows) {
    this.button = button;
    this.action = action;
    this.rows = rows;
  }

  /**
   * The button is disabled at once, so clicks during the start cannot start a second server.
   */
  public void onClick(MouseEvent t) {
    if(button.isDisabled()) return;
    button.setDisable(true);
    new Thread(new StartTask(this), "server start").start();
  }

  /**
   * Runs on the FX thread after the action. An empty address means the server did not start.
   */
  void showAddress() {
    String url = UiHelper.lastPath;
    if(url == null || url.equals("")) {
      rows.getChildren().add(new Label("the server could not be started"));
      return;
    }
    Hyperlink link = new Hyperlink(url);
    link.setOnAction(new OpenLinkHandler(url));
    rows.getChildren().add(link);
  }

  static final class StartTask implements Runnable{
    final RunButtonHandler handler;

    StartTask(RunButtonHandler handler) {
      this.handler = handler;
    }

    @Override
    public void run() {
      try {
        handler.action.run();
      } catch(RuntimeException e) {
        e.printStackTrace();
      }
      Platform.runLater(new ShowAddressTask(handler));
    }
  }

  static final class ShowAddressTask implements Runnable{
    final RunButtonHandler handler;

    ShowAddressTask(RunButtonHandler handler) {
      this.handler = handler;
    }

    @Override
    public void run() {handler.showAddress();}
  }

  /**
   * The browser is opened on its own thread, so a slow desktop call does not hold the window.
   * Without a desktop that browses (a bare X server), xdg-open is asked. Failures are only logged.
   */
  static final class OpenLinkHandler implements EventHandler<ActionEvent>, Runnable{
    final String url;

    OpenLinkHandler(String url) {
      this.url = url;
    }

    @Override
    public void handle(ActionEvent event) {new Thread(this, "open browser").start();}

    @Override
    public void run() {
      try {
        if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
          Desktop.getDesktop().browse(new URI(url));
        else
          new ProcessBuilder("xdg-open", url).inheritIO().start();
      } catch(Exception e) {
        System.out.println("opening " + url + " failed: " + e.getMessage());
      }
    }
  }
}
