package com.renranor.ivy.ui;

import com.renranor.commons.logging.LogContext;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

/**
 <p>
 ControllerResourceLoader is a factory object that, when given a {@link Controller} class.
 <li>Finds and returns the appropriate {@link Pane} view for the controller</li>
 <li>Loads the view's CSS styles</li>
 <li>Loads the view's localization bundle</li>
 </p>
 */

public class ControllerResourceLoader<T extends Controller>
{
    //magic strings for resource handling
    private static final String UI_ROOT = "fxml";
    private static final String CSS_ROOT = "styles";
    private static final String RESOURCES_ROOT = "properties";

    private static final String VIEW_FMT="/%s/%s.fxml";
    private static final String CSS_FMT="/%s/%s.css";
    private static final String BUNDLE_FMT="%s.%s";

    private final Class<? extends Controller> controller;
    private String viewName;
    
    /**
     * Initialize a {@link ControllerResourceLoader}
     * @param c {@link Controller} type that we should load
     */
    public ControllerResourceLoader(Class<? extends Controller> c)
    {
        controller=c;
    }
    

    /**
     * The name of the view that correspondes to this {@link Controller} class. This is simply the name the
     * controller without the trailing Controller
     * @param c {@link Controller} to load
     * @return name of view for controller
     */
    public static String viewNameFor(Class<? extends Controller> c)
    {
        // Removes every "Controller" in the name, not just the trailing one. "CodeEntryController"
        // becomes "CodeEntry".
        return c.getSimpleName().replace("Controller", "");
    }
    
    /**
     * 
     * @return the name of the resources associated with the {@link Controller} class. This is simply the name the
     * controller without the trailing Controller
     */
    private String viewName()
    {
        // The name is worked out once and cached.
        if(viewName == null)
        {
            viewName=viewNameFor(controller);
        }
       
        return viewName;
    }

    /**
     * @return URL corresponding to this resource loader's FXML file.
     */
    private URL findFXML()
    {
        URL fxml = null;

        try
        {
            // This is an absolute classpath path, for example "/fxml/CodeEntry.fxml". A missing
            // file gives a null URL, and load() then fails inside loadView.
            fxml = controller.getResource(String.format(VIEW_FMT, UI_ROOT, viewName()));
        }
        catch(Exception e)
        {
            LogContext.warning(e, "Couldn't find FXML for " + viewName());
        }

        return fxml;
    }

    /** 
     * @return URL corresponding to the CSS named for the controller class. The current rule is that
     * if the controller is "PoopsController", the CSS is "/styles/Poops.css". 
     */
    public static URL findCSSFor(Class<? extends Controller> controller)
    {
        // This is an absolute path, for example "/styles/CodeEntry.css". It returns null when the
        // file is missing.
        return controller.getResource(String.format(CSS_FMT,CSS_ROOT,viewNameFor(controller)));
    }

    /**
     * @return URL corresponding to the CSS named for the controller instance. The current rule is that
     * if the controller is "PoopsController", the CSS is "/styles/Poops.css" 
     */
    private URL findCSS()
    {
        URL css = null;

        try
        {
            css = findCSSFor(controller);
        }
        catch(Exception e)
        {
            LogContext.fine("No CSS for " + viewName());
        }

        return css;
    }

    /**
     * @return the {@link ResourceBundle} for the controller associated with this loader
     */
    private ResourceBundle getResourceBundle()
    {
        ResourceBundle rb = null;

        try
        {
            // The base name is dotted, for example "properties.CodeEntry". If it is missing, a
            // null bundle is passed on, and the view loads unless its FXML refers to resource
            // keys.
            rb = ResourceBundle.getBundle(String.format(BUNDLE_FMT, RESOURCES_ROOT, viewName()));
        }
        catch(Exception e)
        {
            LogContext.fine("No resource bundle found for %s", viewName());
        }

        return rb;
    }

    /**
     * Load the view associated with the controller, along with its CSS if there is any.
     * @return {@link Pane} that's UI-controlled by the {@link Controller} that this {@link ControllerResourceLoader} just loaded.
     * @throws IOException if this {@link ControllerResourceLoader} cannot create the view for the {@link Controller}; this
     * method only throws this {@link IOException} as a wrapper for whatever exception at the heart of the error. The real error is 
     * available via {@link IOException#getCause()}
     */
    public Pane loadView() throws IOException
    {
        Pane result=null;
        
        try
        {
            FXMLLoader loader = new FXMLLoader(findFXML(), getResourceBundle());
            // If the FXML root is not a Pane, the cast fails and is wrapped below like any other
            // failure.
            result = (Pane) loader.load();
            
            if(result != null)
            {
                // The controller is kept as the root's user data, so code that holds only the pane
                // can reach it.
                result.setUserData(loader.getController());
                
                // set up the CSS for the loaded content
                URL css = findCSS();
                if (css != null)
                {
                    // Added to the root's own stylesheets, so these styles apply only inside this
                    // view.
                    result.getStylesheets().add(css.toExternalForm());
                }
            }
        }
        catch (Exception e)
        {
            /**
             * This catch clause is pretty generic. All sorts of things can happen
             * to wreck this, so wrap whatever happened
             */
            throw new IOException("Error instantiating view for controller "+controller.getName(), e);
        }
        
        return result;
    }

}
