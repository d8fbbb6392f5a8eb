/*
 * Controls the About dialog: activateNotify fills the version labels from the app context and the
 * Java runtime, two handlers open web pages through the application's host services, and close
 * hides the dialog window.
 */
package com.renranor.ivy.ui;

import com.renranor.ivy.Main;
import com.renranor.ivy.model.AppContext;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

public class AboutBoxController extends AbstractController
{

	private AppContext appContext;

    @FXML
    protected Label versionLabel;

    @FXML
    protected Label javaVersionLabel;


    /**
     * Loads this controller's FXML view and returns the controller that its initialize bound to
     * the root pane.
     */
    public static AboutBoxController instantiate() throws IOException
    {
        return instantiate(AboutBoxController.class);
    }


    public Pane getView()
    {
        return parentPane;
    }

    @Override public void initialize()
    {
    }

    public void close()
    {
        // Hides the window that holds the dialog's root pane, so this works for whatever stage
        // shows the view.
        parentPane.getScene().getWindow().hide();
    }

    @FXML
    void viewHelp()
    {
    	Main.getMainInstance().getHostServices().showDocument("http://www.vendor.example/help.html");
    }

    @FXML
    void viewRecorder()
    {
    	Main.getMainInstance().getHostServices().showDocument("https://apps.vendor.example/recorder");
    }
    
    @Override
    public void activateNotify(AppContext appContext) {
    	this.appContext = appContext;
    	versionLabel.setText(appContext.getVersion());
    	javaVersionLabel.setText("Java Version "+System.getProperty("java.version"));
    	
    }
    
    @Override
    public void deactivateNotify(boolean okToSave) {
    	// Drops the context on deactivation so the dialog holds no reference to it.
    	this.appContext = null;
    }
}
