/*
 * Runs the page wizard. It holds the current PagesEnum step and the map of loaded page panes, and
 * Next and Back move the step, skipping the image and FTP pages when their options are off and
 * counting trial uses. refreshPage slides the new pane in over the old one; when the slide ends it
 * deactivates the old page's controller, rebinds the buttons and activates the new page. It also
 * opens the help, about and settings dialogs in one shared stage, and binds the progress bar,
 * message and veil to whichever background Service is active. initialize must run before
 * activateNotify, which supplies the context every page uses.
 */
package com.renranor.ivy.ui.wizard;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.Main;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.networking.FTPManager;
import com.renranor.ivy.ui.AboutBoxController;
import com.renranor.ivy.ui.AbstractController;
import com.renranor.ivy.ui.CodeEntryController;
import com.renranor.ivy.ui.Controller;
import com.renranor.ivy.ui.FtpChooserController;
import com.renranor.ivy.ui.OoopsDisplayer;
import com.renranor.ivy.ui.QuickHelpController;
import com.renranor.ivy.ui.SettingsController;
import com.renranor.ivy.util.PropertiesUtil;

import java.io.IOException;
import java.net.URL;
import java.util.EnumMap;
import java.util.ResourceBundle;

import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class WizardController implements Controller {
    // -- Data ----------------------------------------------------------------
    
    @FXML
    protected StackPane pageParent;
    @FXML
    protected Button backButton;
    @FXML
    protected Button nextButton;
    /**
     * One stage shared by the quick-help, about and settings dialogs; opening any of them closes
     * the one before.
     */
    protected Stage dialogStage = null;
    @FXML
    protected ProgressBar progress;
    @FXML
    protected Label progressMessage;
    @FXML
    protected Region veil;
    @FXML
    protected Pane modalMessage;

    private PagesEnum currentStep = null;
    /**
     * Stays null if page loading fails in initialize, which makes activateNotify stop early.
     */
    private EnumMap<PagesEnum, Pane> pages;
    private AppContext appContext;
    
    private Service<?> activeService;
    /**
     * Created once in initialize and moved from service to service by activateService.
     */
    private ErrorHappenedListener serviceErrorListener;
    
    
    @FXML
    protected void showQuickHelp() {
        // The close handler set below runs on an external close request, such as the window's
        // close button, and not on this close() call.
        if (dialogStage != null) {
            dialogStage.close();
        }
        dialogStage = new Stage();
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.setTitle("Quick Help");

        try {
            final QuickHelpController quickHelp = QuickHelpController.instantiate();

            // The controller is activated with the current context before its view goes into the
            // scene.
            quickHelp.activateNotify(appContext);
            
            final Scene scene = new Scene(quickHelp.getView());
            
            dialogStage.setScene(scene);

            dialogStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    quickHelp.deactivateNotify(true);
                }
            });

            dialogStage.show();
        }
        catch(IOException e) {
            LogContext.severe(e, "Unexpected help window instantiation error");
        }
    }
    
    @FXML
    protected void handleNext(ActionEvent event) {
        // Entering ANALYZE is gated by the trial count stored under "uses", where a missing value
        // counts as 0. At or above Main.TOTAL_USES, without the unlock flag, the step stays put
        // and only the code prompt appears.
        if (currentStep.next() == PagesEnum.ANALYZE) {
            String usesString = PropertiesUtil.read("uses");
            int uses = 0;
            
            if(usesString != null) {
                uses = Integer.valueOf(usesString);
            }
            
            if (uses >= Main.TOTAL_USES && !Main.getMainInstance().IAPUnlocked) {
                CodeEntryController.showButtonPopUp("You have run out of trial uses.  "
                        + "Please enter a code to continue.", "Trial complete", "https://appstore.example/app/recorder-unlock");
            } else {
                currentStep = currentStep.next();
            
                if(!Main.getMainInstance().IAPUnlocked) {
                    // Example: with uses at 2, the message reports Main.TOTAL_USES - 2 remaining
                    // uses.
                    CodeEntryController.showButtonPopUp("You have " + (Main.TOTAL_USES - uses) +
                        " trial use(s) remaining.  Please download Dio Recorder from your App Store to unlock.", "Trial Status", "https://appstore.example/app/recorder-unlock");
                }

                refreshPage(true);
                
                
                //show quickhelp 
                
                if(uses < Main.SHOW_HELP_USES) {
                   
                    // Quick help opens automatically only while the count is below
                    // Main.SHOW_HELP_USES.
                    showQuickHelp();
                }
                
            }
            
        } else if (currentStep.next() == PagesEnum.METADATA) {
            // A use is counted when moving into METADATA, that is after an export, and only while
            // locked. For example, a missing value reads as 0 and is stored back as 1.
            if(!Main.getMainInstance().IAPUnlocked) {
                int uses = 0;
                String usesString = PropertiesUtil.read("uses");
                
                if(usesString != null) {
                    uses = Integer.valueOf(usesString);
                }
                
                PropertiesUtil.store("uses", String.valueOf(++uses));
            }
            
            currentStep = currentStep.next();
            refreshPage(true);
        } else if (currentStep.next() == PagesEnum.IMAGE && !appContext.facebookProperty().get() && !appContext.youTubeProperty().get()) {
            // The IMAGE page is skipped when neither social option is set: the step moves onto
            // IMAGE without a refresh, and the recursive call decides from there. Example with all
            // options off on UPLOAD: IMAGE is skipped, then FTP is skipped, and the FINISH branch
            // finally refreshes, so skipped panes are never shown or activated.
            currentStep = currentStep.next();
            
            handleNext(event);
        } else if (currentStep.next() == PagesEnum.FTP && !appContext.ftpProperty().get()) {
            // Same skip for the FTP page when FTP upload is off.
            currentStep = currentStep.next();
            
            handleNext(event);
        } else if (currentStep.next() == PagesEnum.FINISH) {
            FTPManager ftp = appContext.getFTPManager();
            
            // A warning is shown when the FTP settings were changed before entering the final
            // page; the move goes ahead either way.
            if(ftp.getIsChanged()) {
                FtpChooserController.showSettingsChanged(ftp);//show warning
            }
            
            currentStep = currentStep.next();
            
            refreshPage(true);
        } else {
            // Next is disabled on FINISH, whose condition is always false, so from the button
            // currentStep.next() here is a real page.
            currentStep = currentStep.next();
            refreshPage(true);
        }
    }
    
    @FXML
    protected void handleBack(ActionEvent event) {
        // Mirrors handleNext's skipping in reverse. From FINISH with FTP off, the step lands on
        // FTP and recurses, then on IMAGE if both social options are off. The refresh to UPLOAD
        // happens in the final branch and slides backward.
        if (currentStep.prev() == PagesEnum.IMAGE && !appContext.facebookProperty().get() && !appContext.youTubeProperty().get()) {
            currentStep = currentStep.prev();
            
            handleBack(event);
        } else if (currentStep.prev() == PagesEnum.FTP && !appContext.ftpProperty().get()) {
            currentStep = currentStep.prev();
            
            handleBack(event);
        } else {
            // Back is disabled on the first page by updateBackNext, so prev() is non-null when
            // this comes from the button.
            currentStep = currentStep.prev();
            refreshPage(false);
        }
    }

    /**
     * Returns to the first page with a backward slide; the page being left is deactivated with
     * false when the slide ends.
     */
    public void restart() {
        // Reset the context's fields before resetting the wizard step.
        appContext.setSelectedAudioFile(null);
        appContext.setVideoOutputFile(null);
        currentStep = PagesEnum.values()[0];
        refreshPage(false);
    }
    
    // -- Implementation ------------------------------------------------------
    
    public void initialize(URL url, ResourceBundle bundle) {
        LogContext.fine("Initializing %s", url);
        
        // Runs once the FXML fields are injected. A failure to load the pages leaves pages null
        // and shows the error display in place of the wizard.
        this.currentStep = PagesEnum.values()[0];

        try {
            this.pages = PagesEnum.initializePages();
        }
        catch(Exception e) {
            pageParent.getChildren().add(new OoopsDisplayer(e));
        }
        
        serviceErrorListener = new ErrorHappenedListener();
        // The progress widgets stay hidden until activateService binds them to a service.
        progress.setVisible(false);
        progressMessage.setVisible(false);
        
        nextButton.disabledProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldDisabled, Boolean newDisabled) {
                // Whenever the next button is enabled, give it focus
                if(!newDisabled) {
                    nextButton.requestFocus();
                }
            }
        });
    }
    
    /**
     * Slides from the current pane to the pane of currentStep. With forward true the new pane
     * enters from the right and the old one leaves to the left; false does the reverse. Both
     * buttons stay disabled for the 500 ms slide and are reset only when it finishes.
     */
    private void refreshPage(final boolean forward) {
        final Pane nextPane = pages.get(currentStep);
        // Read before the new pane is added, so it is the page being left, or null on the first
        // call.
        final Pane currPane = getCurrentPane();

        // Appended last so it draws above the old pane during the slide, while index 0 remains the
        // outgoing page.
        pageParent.getChildren().add(nextPane);

        if(currPane == null) {
            // Prologue - just enter the next step
            updateBackNext();
        }
        else {
            // The disable property must be unbound before setDisable, because JavaFX does not
            // allow setting a bound property.
            nextButton.disableProperty().unbind();
            nextButton.setDisable(true);
            backButton.setDisable(true);

            // A factor of 1.1 times the width starts the pane fully off-screen. For example, an
            // 800-pixel-wide parent gives 880, so going forward the new pane moves from 880 to 0
            // and the old one from 0 to -880.
            double offset = pageParent.getWidth() * 1.1;
            
            TranslateTransition enterTransition = new TranslateTransition(Duration.millis(500), nextPane);

            enterTransition.setInterpolator(Interpolator.EASE_BOTH);
            

            TranslateTransition exitTransition = new TranslateTransition(Duration.millis(500), currPane);

            exitTransition.setInterpolator(Interpolator.EASE_BOTH);
            
            enterTransition.setToX(0);
            exitTransition.setFromX(0);

            
            if(forward) {
                enterTransition.setFromX(offset);
                exitTransition.setToX(-offset);
            }
            else {
                enterTransition.setFromX(-offset);
                exitTransition.setToX(offset);
            }

            enterTransition.play();
            exitTransition.play();
            
            exitTransition.setOnFinished(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    // Still the outgoing pane, since it has not been removed yet.
                    final Pane currPane = getCurrentPane();

                    if(currPane == null) {
                        return;
                    }

                    // Order matters here. The old controller is deactivated with the direction
                    // before its pane is removed, then the buttons are rebound and the new page is
                    // activated, so a page saves its input on forward moves before the next page's
                    // activateNotify runs.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            AbstractController.controllerFor(currPane).deactivateNotify(forward);
                            pageParent.getChildren().remove(currPane);
                            updateBackNext();
                            activateCurrentPage();
                            nextButton.requestFocus();
                        }
                    });
                }
            });
		}
    }
    
    /**
     * Index 0 is the oldest child, which is the shown page because refreshPage appends new panes;
     * an error display added later sits above it and is not returned.
     */
    private Pane getCurrentPane() {
        ObservableList<Node> kids = pageParent.getChildren();
        Pane currPane;
        if(kids.isEmpty()) {
            currPane = null;
        }
        else {
            currPane = (Pane) kids.get(0);
        }
        
        return currPane;
    }
    
    /** Updates the operation and enablement of the back and next buttons */
    protected void updateBackNext() {
        // Next is bound to the negated step condition, so it enables itself as soon as the page's
        // requirement holds, for example on LOAD once an audio file is selected.
        backButton.setDisable(!currentStep.hasPrev());
        nextButton.disableProperty().unbind();
        nextButton.disableProperty().bind(Bindings.not(currentStep.stepCompleteExpression(appContext)));
    }

    @Override
    public void activateNotify(AppContext appContext) {
    	this.appContext = appContext;
    	// Without pages only the error display from initialize is shown.
    	if (pages == null) {
    	    return;
    	}
        // On the first call pageParent is empty, so the page is activated here and refreshPage
        // only adds its pane and binds the buttons.
        activateCurrentPage();
        refreshPage(true);
    }

    @Override
    public void deactivateNotify(boolean nextPage) {
    }
    
    @FXML 
    public void showHelp() {
        if (dialogStage != null) {
            dialogStage.close();
        }
        dialogStage = new Stage();
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.setTitle("About");

        try {
            final AboutBoxController aboutBox = AboutBoxController.instantiate();

            aboutBox.activateNotify(appContext);
            
            final Scene scene = new Scene(aboutBox.getView());
            
            dialogStage.setScene(scene);

            dialogStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    aboutBox.deactivateNotify(true);
                }
            });

            dialogStage.show();
        }
        catch(IOException e) {
            LogContext.severe(e, "Unexpected help window instantiation error");
        } 
    }
    
    public void showSettings() {
        if (dialogStage != null) {
            dialogStage.close();
        }
        dialogStage = new Stage();
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.setTitle("Settings");

        try {
            final SettingsController settings = SettingsController.instantiate();

            settings.activateNotify(appContext);
            
            final Scene scene = new Scene(settings.getView());
            
            dialogStage.setScene(scene);

            dialogStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    settings.deactivateNotify(true);
                }
            });

            dialogStage.show();
        }
        catch(IOException e) {
            LogContext.severe(e, "Unexpected settings window instantiation error");
        } 
    }
    
    /**
     * Moves the error listener from the previous service to the new one and binds the progress bar
     * and message to it. With modal set, it also binds the veil and modal message, so they cover
     * the wizard while the service runs. Passing null releases every binding.
     */
    public void activateService(Service<?> service, boolean modal) {
    	if(activeService != null) {
            activeService.exceptionProperty().removeListener(serviceErrorListener);
    	}
    	
    	activeService = service;
    	
    	if(activeService != null) {
            activeService.exceptionProperty().addListener(serviceErrorListener);

            progressMessage.visibleProperty().bind(activeService.runningProperty());
            progressMessage.textProperty().bind(activeService.messageProperty());

            progress.visibleProperty().bind(activeService.runningProperty());
            progress.progressProperty().bind(activeService.progressProperty());
            
            if(modal) {
                veil.visibleProperty().bind(activeService.runningProperty());
                modalMessage.visibleProperty().bind(activeService.runningProperty());
            }
    	}
    	else {
            progressMessage.visibleProperty().unbind();
            progressMessage.textProperty().unbind();

            progress.visibleProperty().unbind();
            progress.progressProperty().unbind();
            
            veil.visibleProperty().unbind();
            modalMessage.visibleProperty().unbind();
    	}
    }
    
    public Service<?> getActiveService() {
        return activeService;
    }
    
    public void activateCurrentPage() {
        try {
            // Any exception from finding or activating the page's controller is shown as an error
            // display above the page.
            AbstractController.controllerFor(pages.get(currentStep)).activateNotify(appContext);
        }
        catch(Exception e) {
            pageParent.getChildren().add(new OoopsDisplayer(e));
        }
    }
    
    /**
     * Public entry so other code can advance with the same gating and skipping as the Next button.
     */
    public void nextNow(ActionEvent event) {
        handleNext(event);
    }
    
    /**
     * Non-static so it can add the error display to pageParent. A null new value, as when a
     * service is reset, is ignored.
     */
    public class ErrorHappenedListener implements ChangeListener<Throwable> {
        @Override
        public void changed(ObservableValue<? extends Throwable> ov, Throwable oldError, Throwable newError) {
            if(newError != null) {
                LogContext.severe(newError, "Audio processing service error");
                
                pageParent.getChildren().add(new OoopsDisplayer(newError));
            }
        }
        
        
    }
}
