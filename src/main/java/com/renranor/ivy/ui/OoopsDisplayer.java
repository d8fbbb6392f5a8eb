/*
 * Shows a blocking error alert with the throwable's message or a given message, then asks the
 * JavaFX platform to exit once the user dismisses it.
 */
package com.renranor.ivy.ui;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.layout.StackPane;

public class OoopsDisplayer extends StackPane {
	public OoopsDisplayer(Throwable t) {
		this(t, t.getMessage());
		setStyle("-fx-background-color: white;");
	}

	public OoopsDisplayer(Throwable t, String message) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Sorry!");
		alert.setHeaderText("Sorry, something has gone wrong.");
		alert.setContentText("Error: " + message + "\nPlease restart Dio Editor.");

		alert.showAndWait();

		Platform.exit();
	}
}
