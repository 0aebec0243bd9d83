/*
 * JavaFX desktop launcher. It flags the app as GUI and not headless, and shows a fixed 300 by 250
 * window whose button UiHelper wires to a ServerStarter. The stage is kept in a static field, and
 * closing the window exits the JVM.
 */
package obbemex.HTML5;

import obbemex.util.AppHelper;
import obbemex.util.UiHelper;

import javafx.application.Application;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class Main_ extends Application {
    /**
     * The launcher's window; dialogs use it as their owner.
     */
    public static Stage stg;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(final Stage theStage) {
        stg = theStage;
        AppHelper.guiMode = true;
        AppHelper.headless = false;
        theStage.setTitle("NESCH");
        theStage.setResizable(false);
        Button btn = new Button();
        VBox vBox = new VBox();
        vBox.setAlignment(Pos.CENTER);
        vBox.setSpacing(5);
        UiHelper.setupStartButton(btn, vBox, new ServerStarter());
        vBox.getChildren().add(btn);
        Scene scene = new Scene(vBox, 300, 250);
        theStage.setScene(scene);
        theStage.setOnCloseRequest(new ExitOnCloseHandler());
        theStage.show();
    }
}
