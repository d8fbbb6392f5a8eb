/*
 * Base class for FXML controllers. instantiate loads a view and finds its controller through the
 * root pane's user data, which initialize(URL, ResourceBundle) sets to the controller before it
 * runs the subclass's initialize(). getWizardController walks up the scene graph to the nearest
 * ancestor whose user data is a WizardController, and activateService hands services to that
 * controller to register.
 */
package com.renranor.ivy.ui;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.ui.wizard.WizardController;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Service;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

public abstract class AbstractController
        implements
        Controller
{
    @FXML
    protected Pane parentPane;

    private ResourceBundle resources;


    /**
     * Returns null when the loaded root's user data is not a controller, for example when
     * parentPane was not bound.
     */
    protected static <T extends Controller> T instantiate(Class<T> controllerClass) throws IOException
    {
        ControllerResourceLoader loader = new ControllerResourceLoader(controllerClass);
        Parent view = loader.loadView();
        return controllerFor(view);
    }


    @SuppressWarnings("unchecked")
    public static <T extends Controller> T controllerFor(Parent forViewNode)
    {
        if (forViewNode.getUserData() instanceof Controller)
        {
            return (T) forViewNode.getUserData();
        }
        return null;
    }


    /**
     * Final, so binding the pane to this controller always happens before the subclass's
     * initialize(); user data already on the pane is not overwritten.
     */
    public final void initialize(URL url, ResourceBundle resources)
    {
        this.resources = resources;

        LogContext.fine("Initializing %s", url);

        if (parentPane == null) {
            LogContext.warning("Parent pane wasn't bound");
        }
        else if (parentPane.getUserData() == null) {
            parentPane.setUserData(this);
        }
        initialize();
    }

    public abstract void initialize();

    protected Pane getAssociatedView()
    {
        return parentPane;
    }

    protected ResourceBundle getResources() {
        return resources;
    }

    protected WizardController getWizardController()
    {
        Pane view = getAssociatedView();
        if (view == null) {
            return null;
        }

        // Starts at the view's parent, so the nearest enclosing wizard is chosen and a wizard's
        // own pane is not matched to itself.
        for (Parent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            Controller controller = controllerFor(parent);
            if (controller instanceof WizardController) {
                return (WizardController)controller;
            }
        }

        return null;
    }

    /**
     * Without an enclosing wizard the service is not registered; a warning is logged only when the
     * service is non-null.
     */
    protected void activateService(Service<?> service, boolean activate)
    {
        WizardController controller = getWizardController();
        if (controller != null) {
            controller.activateService(service, activate);
        }
        else if (service != null) {
            LogContext.warning("Couldn't find a controller to register service " + service.getClass().getName());
        }
    }

    @Override public void deactivateNotify(boolean okToSave)
    {
    }
}
