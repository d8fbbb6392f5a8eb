package com.renranor.ivy.ui;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.networking.FTPManager;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Sets FTP Values for application
 */
public class FtpChooserController extends AbstractController {

  /** The Application Context **/
  private AppContext appContext;

  /** FTPManager to share throughout app **/
  private FTPManager ftpManager;

  /** Friendly name TextField **/
  @FXML
  protected TextField friendlyName;
  /** User TextField **/
  @FXML
  protected TextField user;
  /** Send to FTP Root toggle **/
  @FXML
  protected CheckBox toggleHomeRoot;
  /** Host TextField **/
  @FXML
  protected TextField host;
  /** directory TextField **/
  @FXML
  protected TextField directory;
  /** Protocol ComboBox **/
  @FXML
  protected ComboBox<String> protocol;
  /** Password TextField **/
  @FXML
  protected TextField password;
  /** port TextField **/
  @FXML
  protected TextField port;
  /** Save Button **/
  @FXML
  protected Button save;


  @Override
  public void initialize() {}

  /**
   * Sets the values provided by the user on the {@link FTPManager} and stores them
   * @param event the save event
   */
  @FXML
  protected void saveValues(ActionEvent event) {
    // Copy the on-screen values into the manager before storing, so what is saved is what the user
    // sees, not the state from the last page change.
    setValues();
    ftpManager.store();
    ftpManager.setIsChanged(false);

    //show alert message
    Alert alert = new Alert(Alert.AlertType.INFORMATION);
    alert.setTitle("Success!");
    alert.setHeaderText(null);
    alert.setContentText("Settings Saved");
    alert.showAndWait();
  }

  /**
   * Help Dialog. {@todo Provide Help}
   * @param event
   */
  @FXML
  protected void showHelpForm(ActionEvent event) {
  }


  @Override
  public void activateNotify(AppContext ctx) {

    // save app context
    appContext = ctx;

    // get the ftp manager
    ftpManager = ctx.getFTPManager();

    // One-way binding: the manager's homeIsRoot follows the checkbox from now on, and setting it
    // directly while bound fails.
    ftpManager.homeIsRoot.bind(toggleHomeRoot.selectedProperty()); // bind toggle
    // populate values
    if (ftpManager.isInitialized()) {
      friendlyName.setText(ftpManager.getFriendlyName());
      user.setText(ftpManager.getUser());
      host.setText(ftpManager.getHost());
      if (ftpManager.getProtocol()!= null){
        protocol.getSelectionModel().select(ftpManager.getProtocol().toString());
        // The home-as-root option applies only to SFTP, so it starts disabled when the stored
        // protocol is FTP or FTPS.
        if(ftpManager.getProtocol().equals(FTPManager.PROTOCOL.FTP)||ftpManager.getProtocol().equals(FTPManager.PROTOCOL.FTPS)){
          toggleHomeRoot.disableProperty().set(true);
        }          
      }
      port.setText(ftpManager.getPort());
      password.setText(ftpManager.getPassword());
      directory.setText(ftpManager.getDirectory());
    }
    // check values
    checkValues();

    // Added after the stored protocol is selected, so that selection does not overwrite the stored
    // port with a protocol default. Changing the protocol resets the port to its usual default
    // (21, 990 or 22).
    protocol.valueProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
        // Any value other than the three listed leaves the port and the toggle unchanged.
        switch (newValue) {
          case "FTP":
            port.setText("21");
            toggleHomeRoot.disableProperty().set(true);
            break;
          case "FTPS":
            port.setText("990");
            toggleHomeRoot.disableProperty().set(true);
            break;
          case "SFTP":
            port.setText("22");
            toggleHomeRoot.disableProperty().set(false);
            break;
        }
      }
    });

    // add change listeners
    user.setOnKeyTyped(new EventHandler<KeyEvent>() {

      @Override
      public void handle(KeyEvent event) {
        checkValues();
      }

    });

    user.focusedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
        if (newValue) {
          checkValues();
        }

      }

    });	
    
    port.setOnKeyTyped(new EventHandler<KeyEvent>() {

      @Override
      public void handle(KeyEvent event) {
        checkValues();
      }

    });

    port.focusedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
        if (newValue) {
          checkValues();
        }
      }

    });	

    password.focusedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
        if (newValue) {
          checkValues();
        }
      }

    });

    host.setOnKeyTyped(new EventHandler<KeyEvent>() {

      @Override
      public void handle(KeyEvent event) {
        checkValues();
      }

    });

    host.focusedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
        if (newValue) {
          checkValues();
        }
      }

    });

    protocol.focusedProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
        if (newValue) {
          checkValues();
        }
      }			
    });	
    
  }

  @Override
  public void deactivateNotify(boolean nextOrFinish) {
    // copy the entered values to the ftp manager
    if (nextOrFinish) {
      // Values are copied only when moving forward or finishing. Leaving any other way keeps the
      // manager's previous values.
      setValues();
    } 
  }

  /**
   * checks all values (when user changes a field)
   * if all values are filled in the FTP configuration is marked as set
   * if values differ from what is stored the settings are flagged as changed
   */


  @FXML
  protected void checkValues(){
    
    // if all values are filled in AND if input differs from provided in file {indicate changed}
    if (!host.getText().isEmpty() && !user.getText().isEmpty() && !port.getText().isEmpty() &&
        protocol.getSelectionModel().getSelectedItem() != null) {    
      // Host, user, port and protocol must be filled in, but password and directory may be empty.
      // Any difference in these six fields counts as a change. The friendly name is not compared.
      // The raw field text is compared, so a trailing space that setValues would trim still counts
      // as a change.
      if (host.textProperty().get().equals(ftpManager.getHost()) &&
            port.textProperty().get().equals(ftpManager.getPort()) &&
            protocol.getSelectionModel().getSelectedItem().equals(ftpManager.getProtocol().toString()) &&
            password.textProperty().get().equals(ftpManager.getPassword()) &&
            directory.textProperty().get().equals(ftpManager.getDirectory()) &&
            user.textProperty().get().equals(ftpManager.getUser())){
            ftpManager.setIsChanged(false);
            appContext.FTPConfiguredProperty().setValue(true);
      }
      else {
        // The configuration stays usable either way. Only the changed flag differs between the two
        // branches.
        appContext.FTPConfiguredProperty().setValue(true); // the settings are acceptable, but may want to save new values
        ftpManager.setIsChanged(true); // mark the settings as changed
        
      }
    } // else keep disabled. data is bad
    else{
      appContext.FTPConfiguredProperty().setValue(false);
      
      LogContext.fine("setting not set");
    }

  }

  /**
   * Gives Option to user to update or save their ftp settings
   * @param ftpManager the manager whose settings are stored on "Yes"
   */
  public static void showSettingsChanged(final FTPManager ftpManager){
    // Returns at once without waiting for an answer. The settings are stored only if Yes is
    // pressed. No closes the window without storing.
    final Stage stage = new Stage();

    stage.initModality(Modality.WINDOW_MODAL);
    stage.initStyle(StageStyle.UTILITY);
    stage.setTitle("Your Settings Have Changed");

    Button yesButton = new Button("Yes");
    yesButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        ftpManager.store();
        stage.close();
      }
    });

    Button noButton = new Button("No");
    noButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        stage.close();
      }
    });

    HBox buttons = HBoxBuilder.create().children(yesButton, noButton)
      .alignment(Pos.CENTER).padding(new Insets(20, 20, 20, 20)).build();
    buttons.setSpacing(10);

    Text question = new Text("You have changed your FTP settings. Would you like to save your updates?"); 

    VBox layout = VBoxBuilder.create().children(question, buttons)
      .alignment(Pos.CENTER).padding(new Insets(20, 20, 20, 20)).build();
    layout.setSpacing(10);

    stage.setScene(new Scene(layout));
    stage.show();
  }
  /**
   * sets all values
   */
  private void setValues(){
  		// The friendly name and password are kept exactly as typed. The other text fields are
  		// trimmed.
  		ftpManager.setFriendlyName(friendlyName.getText());
      ftpManager.setUser(user.getText().trim());
      ftpManager.setHost(host.getText().trim());
      ftpManager.setPort(port.getText().trim());
      ftpManager.setProtocol(protocol.getSelectionModel().getSelectedItem());
      ftpManager.setPassword(password.getText());
      ftpManager.setDirectory(directory.getText().trim());
  }

}
