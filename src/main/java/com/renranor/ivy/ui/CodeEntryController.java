package com.renranor.ivy.ui;

import com.renranor.ivy.Main;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.ui.wizard.WizardController;
import com.renranor.ivy.util.PropertiesUtil;
import com.renranor.ivy.util.UnlockCodeUtil;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The view presented to let a user enter an unlock code for the application.
 * A valid code is stored and the main wizard view is shown.
 */
public class CodeEntryController extends AbstractController
{
    /**
     * This field is static, so it is shared by every instance. Deactivating any instance clears it
     * for all of them.
     */
    private static AppContext appContext;
    @FXML
    private TextField codeEntry;

    /** {@link CodeEntryController} instantiate() method that loads its UI
     *
     * @return an initialized {@link CodeEntryController}
     *
     * @throws IOException if the view for the controller cannot be built
     */
    public static CodeEntryController instantiate() throws IOException
    {
        return AbstractController.instantiate(CodeEntryController.class);
    }

    /** Store the application context.
     * @param context {@link AppContext} with all high-level user context needed
     */
    @Override
    public void activateNotify(AppContext context) { appContext = context; }

    /** Notification when this controller is being removed; drops the application context.
     */
    @Override
    public void deactivateNotify(boolean okToSave)
    {
        // After this, checkCodeValidity must not reach its success path until activateNotify runs
        // again.
        appContext = null;
    }

    @Override
    public void initialize()
    {

    }

    /** Expose the parent container of our UI controls.
     * @return {@link Pane} with all UI controls
     */
    public Pane getView()
    {

        return parentPane;
    }

    /** Hide the window that holds this view
     */
    public void close()
    {
        // The view must be in a scene that is shown in a window.
        this.parentPane.getScene().getWindow().hide();
    }

    /**
     * Open an alert popup
     *
     * @param message The body to display in the message
     * @param title The title for the message
     */
    public static void showPopUp(String message, String title){
        // show() does not block, so this method returns while the dialog is still open.
        final Stage dialogStage = new Stage();
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initStyle(StageStyle.UTILITY);
        dialogStage.setTitle(title);

        Button btn = new Button();
        btn.setText("Ok");
        btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                dialogStage.close();
            }
        });

        Text text = new Text(message);
        VBox vbox = VBoxBuilder.create().
            children(new Node[]{text, btn}).
            alignment(Pos.CENTER).
            padding(new Insets(20, 20, 20, 20)).
            build();
        vbox.setSpacing(10);
        Scene dialogScene = new Scene(vbox);

        dialogStage.setScene(dialogScene);
        dialogStage.sizeToScene();
        dialogStage.setResizable(false);
        dialogStage.show();
    }

    /**
     * Builds the same kind of dialog as showPopUp, with one extra button placed before OK.
     */
    public static void showButtonPopUp(String message, String title, final String url){
        final Stage dialogStage = new Stage();
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initStyle(StageStyle.UTILITY);
        dialogStage.setTitle(title);

        Button btn = new Button();
        btn.setText("OK");
        btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                dialogStage.close();
            }
        });

        Button dioBtn = new Button();
        dioBtn.setText("Get Dio Recorder");
        dioBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Opens the url through the host services and leaves the dialog open. Only OK
                // closes it.
                Main.getMainInstance().getHostServices().showDocument(url);
            }
        });

        Text text = new Text(message);
        VBox vbox = VBoxBuilder.create().
            children(new Node[]{text, dioBtn, btn}).
            alignment(Pos.CENTER).
            padding(new Insets(20, 20, 20, 20)).
            build();
        vbox.setSpacing(10);
        Scene dialogScene = new Scene(vbox);

        dialogStage.setScene(dialogScene);
        dialogStage.sizeToScene();
        dialogStage.setResizable(false);
        dialogStage.show();
    }

    /**
     * An invalid code only shows a message. A valid code is stored, unlocks the app, swaps in the
     * wizard view and closes this window.
     */
    public void checkCodeValidity()
    {
        String code = codeEntry.getText();
        // check this code is valid

        boolean result = UnlockCodeUtil.check(code);

        if (!result) {
            showPopUp("Sorry... Your unlock code does not appear to be valid.  Please try again or contact support@vendor.example for help", "We're sorry");
        }
        else {
            // The popup does not block, so the steps below run while it is showing.
            showPopUp("Thank you!  You code has been accepted and Dio Editor is now unlocked.  Happy Editing!", "Congratulations!");
            // The code is stored under "key" before the unlock flag is set.
            PropertiesUtil.store("key", code);

            Main.getMainInstance().IAPUnlocked = true;
            // make sure that main now has the correct view
            Pane uiPane = null;

            // try to load the main UI and its controller
            try
            {
                // The wizard needs a fresh AppContext made from this one's host services, so
                // appContext must not be null here.
                ControllerResourceLoader mrl = new ControllerResourceLoader(WizardController.class);
                uiPane = mrl.loadView();
                ((WizardController) AbstractController.controllerFor(uiPane)).activateNotify(new AppContext(appContext.getHostServices()));
            }
            catch (IOException e)
            {
                // If loading fails, an error view takes the wizard's place in the center, and this
                // window still closes.
                uiPane = new OoopsDisplayer(e);
            }

            Main.getMainInstance().getRoot().setCenter(uiPane);

            // This comes last because close() goes through this view's own scene. The popup is a
            // separate stage and stays open.
            close();
        }
    }
}
