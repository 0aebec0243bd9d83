/*
 * Static helpers for the JavaFX screens. They read the system clipboard, show file dialogs, and
 * write reports, CSV tables and workbook copies. They also attach focus listeners that rerun a
 * control's action when it loses focus, and show YES/NO dialogs. Desktop file opening goes through
 * openLater, so the desktop call runs on its own thread. deleteLocale uses the dialog and the
 * registry together to remove the selected locale after the user confirms.
 */
package obbemex.util;

import obbemex.HTML5.Main_;
import obbemex.backend.BackendContext;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;


public class UiHelper {


	public static String lastPath = "";



	/**
	 * Returns null when the clipboard holds no text.
	 */
	public static String getClipboardText() {
		Clipboard cb = Clipboard.getSystemClipboard();
		if (cb.hasString())
			return cb.getString();
		return null;
	}

	public static String chooseOpenFile(){
		FileChooser chooser = new FileChooser();

		// The dialog has no owner window, and cancelling it gives null.
		File chosenFile = chooser.showOpenDialog(null);
		return chosenFile==null ? null : chosenFile.getAbsoluteFile().toString();
	}

	public static String getClipboardHtml() {
		Clipboard cb = Clipboard.getSystemClipboard();

		if (cb.hasHtml())
			return cb.getHtml();

		return null;
	}


	public static String colorToHex(Color c){
		// Components in the range 0..1 are scaled and truncated, so 0.5 becomes 127 (7F); opacity
		// is dropped.
		return String.format("#%02X%02X%02X", (int)(c.getRed()*255), (int)(c.getGreen()*255),(int)(c.getBlue()*255));
	}

	public static void showDataAnalytics(){
		Stage stg = new Stage();

		Scene scene = new Scene(DataAnalyticsController.loadView());

			stg.setScene(scene);
	        stg.show();
	}

	public static void saveExcel(ExcelSim excel){
		// Workbooks whose showSkipMessage is false are never saved here.
		if(!excel.showSkipMessage)
			return;

		 try{
             System.out.println("XCL - saving");
             if(excel.save()){
            	 System.out.println("XCL - saved");
            	 openLater(new File(excel.getFileName()));
             }
             else{
            	 System.out.println("XCL - failed");
            	 // The dialog's answer is ignored; it only informs the user.
            	 UiHelper.showConfirm("error saving file: please close MS excel before saving");
             }
         }catch(Exception e){
        	 System.out.println("XCL - "+e.getLocalizedMessage());
         }
	}

	/**
	 * Opens the file with the desktop on its own thread: called on the JavaFX thread, the desktop
	 * call waits on GTK forever and freezes every window.
	 */
	static void openLater(final File file){
		new Thread(() -> {
			try {
				Desktop.getDesktop().open(file);
			} catch (Exception e) {
				System.out.println("opening " + file + " failed: " + e.getLocalizedMessage());
			}
		}).start();
	}

	public static String saveReport(Window owner,String html,String fileName){
    	File file = null;
    	// On Android there is no dialog, and the report always goes to a fixed path.
    	if(!AppHelper.isAndroid()){
    		System.out.println("report prompt");

	    	FileChooser fileChooser = new FileChooser();
	    	fileChooser.setInitialFileName(fileName);

	        file = fileChooser.showSaveDialog(owner);
    	}else{
    		System.out.println("saving report");
    		 file = new File("/mnt/sdcard/report.html");
    	}

        if (file != null) {

        	System.out.println("aproved report saving:"+file.getAbsolutePath());

        	try{
        		OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file.getAbsolutePath()), "UTF-8");
        		w.write(html);
        		w.close();

        		// The second write replaces the first, so the file holds the html with border:0px
        		// turned into border:1px.
        		OutputStreamWriter output = new OutputStreamWriter(new FileOutputStream(file.getAbsolutePath()), "UTF-8");
        		output.write(html.replace("border:0px", "border:1px"));
        		output.close();

        		if(!AppHelper.isAndroid())
        			openLater(file);
        		else
        			BackendContext.reportCopier.toastAndOpenAndroid(file.getAbsolutePath(), file.getParent());

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                // null tells the caller that the report was not saved
                return null;
            }
        } else {
        	System.out.println("saving report is cancelled");
        }


        // The original html is returned both after saving and when the user cancels.
        return html;
	}

	public static void bindFocusListeners(Node... list){
		// Other node types are ignored.
		for(Node node:list)
			if(node instanceof ComboBox)
				bindComboBoxFocus((ComboBox) node);
			else if (node instanceof TextField)
				bindTextFieldFocus((TextField)node);
	}

    public static void bindTextFieldFocus(final TextField textField){
        textField.focusedProperty().addListener(new TextFocusListener(textField));
    }

    public static void bindComboBoxFocus(final ComboBox comboBox){
        comboBox.focusedProperty().addListener(new ComboFocusListener(comboBox));
    }

    public static void setupStartButton(Button button,VBox rows,Runnable action){
    	button.setText("Start Nutrient Expert®");
		button.setOnMouseClicked(new RunButtonHandler(button,action,rows));
    }


    public static boolean isNotLocaleItem(ComboBox comboBox){
    	// True for any other value, including null.
    	return !(comboBox.getValue() instanceof CellBinding);
    }

	/**
	 * Display a confirmation dialog
	 */
    public static boolean showConfirm(String message){
    	// showAndWait returns once the user has answered. The method returns true only if that
    	// answer is YES.
    	Alert alert = new Alert(Alert.AlertType.CONFIRMATION,message,ButtonType.YES,ButtonType.NO);

        // The dialog is non-modal, but showAndWait still blocks the caller until it closes.
        alert.initModality(Modality.NONE);
        alert.initOwner(Main_.stg);

        alert.showAndWait();

        ButtonType result = alert.getResult();
        return result != null && result.equals(ButtonType.YES);
    }

    public static void saveCsvTable(Window owner,String[][] table){
    	// Offers "data.csv" as the file name, and the CSV goes through the report path, so it is
    	// opened like a report after saving.
    	saveReport(owner,CsvTables.toCsv(table), "data.csv");
    }

	public static void deleteLocale(ComboBox comboLng, Runnable recreateComboLng, BackendContext globals) {
		// Only CellBinding values count as stored locales, and the value's text, its name, is
		// passed as the locale to delete.
		if(!isNotLocaleItem(comboLng)){
			// The registry is called only after the user answers YES. A declined deletion and a
			// failed deletion both show the aborted message.
			if(showConfirm("are you sure you want to delete locale?") && globals.registry.deleteLocale(comboLng.getValue().toString())){
				recreateComboLng.run();
				showConfirm("the locale has been deleted from database");
			}else{
				showConfirm("delete operation aborted");
			}
		}else{
			showConfirm("you can only delete locales that are existing in the database");
		}
	}



}
