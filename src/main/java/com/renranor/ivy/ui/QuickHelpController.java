/*
 * Controls the help window: it keeps the context it is activated with, exposes its root pane as
 * the view, and hides the window holding that pane on close.
 */
package com.renranor.ivy.ui;

import com.renranor.ivy.model.AppContext;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.layout.Pane;

public class QuickHelpController extends AbstractController {
	private AppContext appContext;

	public static QuickHelpController instantiate() throws IOException {
		return instantiate(QuickHelpController.class);
	}

	@Override
	public void activateNotify(AppContext appContext) {
		this.appContext = appContext;
	}

	@Override
	public void initialize() {
	}

	public Pane getView() {
		return parentPane;
	}

	@FXML
	public void close() {
		parentPane.getScene().getWindow().hide();
	}
}
