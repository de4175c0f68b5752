package tk.privano.core;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class Ausgabe {

	
	/*
	 * erstellt eine Fehler Messagebox
	 * mit anzeigen des Fehlers im Textfeld
	 */
	public static void showError(Exception ex) {

		ButtonType exitBtn = new ButtonType("Exit");

		Alert alert = new Alert(Alert.AlertType.ERROR, "An unexpected error occurred!", ButtonType.OK);
		alert.getButtonTypes().add(exitBtn);
		alert.setHeaderText("Unexpected error");

		// Create expandable Exception.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		String exceptionText = sw.toString();

		Label label = new Label("The exception stacktrace was:");

		TextArea textArea = new TextArea(exceptionText);
		textArea.setEditable(false);
		textArea.setWrapText(true);

		textArea.setMaxWidth(Double.MAX_VALUE);
		textArea.setMaxHeight(Double.MAX_VALUE);
		GridPane.setVgrow(textArea, Priority.ALWAYS);
		GridPane.setHgrow(textArea, Priority.ALWAYS);

		GridPane expContent = new GridPane();
		expContent.setMaxWidth(Double.MAX_VALUE);
		expContent.add(label, 0, 0);
		expContent.add(textArea, 0, 1);

		// Set expandable Exception into the dialog pane.
		alert.getDialogPane().setExpandableContent(expContent);

		Optional<ButtonType> auswahl = alert.showAndWait();

		if (auswahl.get().equals(exitBtn)) {
			Platform.exit();
		}

	}

	
	/*
	 * Fehler Messagebox für gescheiterte Dateispeicherung
	 * 
	 * param  datei : File das nicht geschrieben werden konnte
	 * return Auswahl: Optional mit der gewählten Schaltfläche
	 */
	public static Optional<ButtonType> showFileSaveError(File datei) {

		Alert alert = new Alert(Alert.AlertType.ERROR, datei.getName() + " could NOT saved successfully!",
				ButtonType.OK);
		alert.setHeaderText("File NOT saved!");

		return alert.showAndWait();

	}

	
	/*
	 * Info Messagebox für erfolgreiche Dateispeicherung
	 * 
	 * param  datei: File das geschrieben wurde
	 * return Auswahl: Optional mit der gewählten Schaltfläche
	 */
	public static Optional<ButtonType> showFileSaveSuccess(File datei) {

		Alert alert = new Alert(Alert.AlertType.INFORMATION, datei.getName() + " was successfully saved!", ButtonType.OK);
		alert.setHeaderText("File saved!");

		return alert.showAndWait();

	}

	
	/*
	 * Bestätigungs Box für Dateispeicherung
	 * 
	 * param  datei: File das geschrieben werden soll
	 * return Auswahl: Optional mit der gewählten Schaltfläche
	 */
	public static Optional<ButtonType> showFileSaveConfirm(File datei) {

		Alert alert = new Alert(Alert.AlertType.WARNING, datei.getName() + " ist bereits vorhanden.\nMöchten Sie sie ersetzen?",
				ButtonType.YES, ButtonType.NO);
		alert.setHeaderText("Speichern unter bestätigen");

		return alert.showAndWait();

	}

	
	/*
	 * Bestätigungs Box für Dateispeicherung verweis auf den Download Ordner
	 * 
	 * param  datei: File das geschrieben werden soll
	 * return Auswahl: Optional mit der gewählten Schaltfläche
	 */
	public static Optional<ButtonType> showFileSaveConfirm2(File datei) {
		Alert alert = new Alert(Alert.AlertType.ERROR,"Die Datei konnte nicht unter \"" + datei.getPath()
				+ "\" gespeichert werden. \nMöchten Sie sie stattdessen im Ordner \"Downloads\" speichern?",
				ButtonType.YES, ButtonType.NO);
		alert.setHeaderText("Speichern unter");

		return alert.showAndWait();
	}

}
