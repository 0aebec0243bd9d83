/*
 * Window close handler that ends the whole JVM, embedded server included.
 */
package obbemex.HTML5;

import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

final class ExitOnCloseHandler implements EventHandler<WindowEvent> {
    @Override
    public final void handle(WindowEvent event) {
        System.exit(0);
    }
}
