/*
 * Table cell that shows a TextArea editor while editing and plain text otherwise. startEdit builds
 * a fresh editor each time, FocusLostListener and KeyCommitHandler call back into commitIfString
 * or cancelEdit, and updateItem keeps the text or editor in step with the item.
 */
package obbemex.util;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextArea;

/**
 * A cell that is "editable" using a {@link TextArea}.
 * Right now, this only works when the item type is String
 */
public class EditableTextCell extends TableCell<Object[],Object> {	
	/**
	 * Null until the first edit starts; replaced on every startEdit.
	 */
	private TextArea editor;

	private String currentText() {
		return getItem() == null ? "" : getItem().toString();
	}
	private void initEditor() {
		editor = new TextArea(currentText());
		editor.setMinWidth(getWidth() - getGraphicTextGap()*2);
		editor.focusedProperty().addListener(new FocusLostListener(this));
		editor.setOnKeyPressed(new KeyCommitHandler(this));
	}
	final void commitIfString() {
		// Only String items are committed; for other item types nothing happens.
		if(getItem() instanceof String) commitEdit(editor.getText());
	}
	@Override public void cancelEdit() {
		super.cancelEdit();
		setText(currentText());
		setGraphic(null);
	}
	@Override public void startEdit() {
		// Empty rows have no item, so no editor is shown.
		if(isEmpty()) return;
		super.startEdit();
		initEditor();
		
		setText(null);
		setGraphic(editor);
		editor.requestFocus(); 
		editor.selectAll();
	}

	@Override
	public void updateItem(final Object item, final boolean empty) {
		super.updateItem(item, empty);
		if(empty) {
			setText(null); setGraphic(null);
		} else if (isEditing()) {
			if(editor!=null) editor.setText(currentText());
			setText(null); setGraphic(editor);
		} else {
			setText(currentText()); setGraphic(null);
		}
	}
}
