/*
 * Reruns a combo box's action handler when the box loses focus, so leaving the box has the same
 * effect as its action.
 */
package obbemex.util;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;

final class ComboFocusListener implements ChangeListener<Boolean> {
    final ComboBox comboBox;


    ComboFocusListener(final ComboBox comboBox) {
        this.comboBox = comboBox;
    }

	@Override
    public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue){
        // Gaining focus does nothing, and the handler receives a null event.
        if(!newValue)
        	comboBox.getOnAction().handle(null);
    }
}
