/*
 * Builds the wizard window: the constructor loads the WizardController view, hands that controller
 * the shared AppContext, and falls back to an OoopsDisplayer showing the IOException if loading
 * fails. The AppContext is static and lazily created from the host services stored by the
 * constructor, so every pane shares one context.
 */
package com.renranor.ivy.ui.wizard;

import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.ui.AbstractController;
import com.renranor.ivy.ui.ControllerResourceLoader;
import com.renranor.ivy.ui.OoopsDisplayer;

import java.io.IOException;

import javafx.application.HostServices;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

/**
 * Wrapper for the wizard pane.
 */
public class WizardPane extends BorderPane {

  private WizardController wizardController;
  private static HostServices _hostServices;
  private static AppContext appContext = null;

  public WizardPane(HostServices inHostServices) {
    _hostServices = inHostServices;

    Pane pane;

    try {
      ControllerResourceLoader<WizardController> c
              = new ControllerResourceLoader<>(WizardController.class);
      pane = c.loadView();
      wizardController = AbstractController.controllerFor(pane);
      // Runs after _hostServices is set, so a context created here receives those host services.
      wizardController.activateNotify(getInstance());
    }
    catch (IOException err) {
      pane = new OoopsDisplayer(err);
    }

    this.getStylesheets().add("/styles/Global.css");
    this.setCenter(pane);
    this.setPrefSize(1000, 700);
  }

  public static AppContext getInstance() {
    // Created on the first call only; later panes keep the first context and its host services.
    if (appContext == null) {
      appContext = new AppContext(_hostServices);
    }
    return appContext;
  }

  public void activate() {
    wizardController.activateCurrentPage();
  }

  public WizardController getWizardController() {
    return wizardController;
  }
}
