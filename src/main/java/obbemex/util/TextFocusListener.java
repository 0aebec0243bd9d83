/*
 * Reruns a text field's action handler when the field loses focus, so leaving the field has the
 * same effect as its action.
 */
package obbemex.util;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

final class TextFocusListener implements ChangeListener<Boolean> {

    final TextField textField;


    TextFocusListener(final TextField textField) {
        this.textField = textField;
    }

	@Override
    public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue){
        // Gaining focus does nothing, and the handler receives a null event.
        if(!newValue)
        	textField.getOnAction().handle(null);
    }
}
