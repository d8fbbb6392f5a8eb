package com.renranor.ivy.ui;

import com.renranor.ivy.model.AppContext;

import javafx.fxml.Initializable;

/**
 <p>
 This class describes controllers for the application's UI.
 </p>
 <p>
 Implementations of this Interface should declare a method with the signature
 <code>
 public static &lt;controllerType&gt; instantiate() throws IOException
 </code>
 That method should obtain a controller via {@link AbstractController#instantiate(Class)} with the controller's type.
 The {@link Class#getSimpleName()} of the controller minus the "Controller" string (call this basename) names
 <ul>
    <li>the FXML file that describes the controller's view</li>
    <li>the CSS file for the view layed out in the FXML</li>
    <li>the bundle name for the {@link java.util.ResourceBundle} for the controller</li>
 </ul>
 </p> 
 */


public interface Controller extends Initializable
{

    /**
     * Notification that this controller has become active.
     *
     * @param context {@link AppContext} with all high-level user context needed
     */
    public void activateNotify(AppContext context);
    /**
     * Notification that this controller is no longer active and a new controller is about to take over
     * its associated UI
     */
    public void deactivateNotify(boolean okToSave);
}
