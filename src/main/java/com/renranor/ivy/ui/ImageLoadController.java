package com.renranor.ivy.ui;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.ui.wizard.LoadController;
import com.renranor.ivy.util.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooserBuilder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Controller for selecting a Image Input File/Location
 *
 */

public class ImageLoadController extends AbstractController {
  
  /** Filename of default image **/
  private static final String DEFAULT_IMAGE 	= "images/DIO.png";		
  /** The preference key for getting the default open directory. **/ 
  private static final String DEFAULT_DIR_KEY = "DefaultDirectory";		
  /** Templates dir **/
  private static final String TEMPLATES_DIR	 	= "templates";	
  
  /** The Application Context **/
  private AppContext appContext;
  
  /** The Selected File **/
  private File selectedFile = null;	

  // GUI Variables
  /** Button to add selected image Favorites **/
  @FXML protected Button addToFavorites;
  /** Button to select Image  **/
  @FXML protected Button imageSelectButton;
  /** Preview of the selected Image  **/
  @FXML protected ImageView imagePreview;
  									 
  /**
   * Copies the selected image into the templates folder, keeping its file name. Does nothing when
   * no image is selected.
   */
  @FXML protected void addToFavorites(ActionEvent event) {
    
    if (selectedFile == null) { return; }

    String destDirName = null;

    // for Mac OS
    if (SystemUtils.IS_OS_MAC) {
      String appPath = null;
      Class<?> fileManager;
      try {
        // On Mac the templates folder is inside the application bundle. The bundle path is looked
        // up by reflection.
        fileManager = Class.forName("com.apple.eio.FileManager");

        Method getPathToApplicationBundle = fileManager.getMethod("getPathToApplicationBundle");
        appPath = (String) getPathToApplicationBundle.invoke(null);
        destDirName = appPath + "/Contents/Java/" + TEMPLATES_DIR + "/"; 

      } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
          | IllegalArgumentException | InvocationTargetException e) {
        e.printStackTrace();
      }
    }
    // for other systems
    else {
      // Elsewhere the folder is resolved against the working directory.
      destDirName = TEMPLATES_DIR + File.separator;
    }

    // copy file

    try {
      File destFile = new File(destDirName + selectedFile.getName());
      // A file with the same name already in the folder is overwritten. The success alert appears
      // only if the copy completes.
      FileUtils.copyFile(selectedFile, destFile);
      LogContext.fine("Moving %s to %s", selectedFile.getAbsolutePath(), destFile.getAbsolutePath());
      //show alert message
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Success!");
        alert.setHeaderText(null);
        alert.setContentText("Saved to Gallery!");
        alert.showAndWait();
    }
    catch (IOException exception) {
      exception.printStackTrace();
      Alert alert = new Alert(Alert.AlertType.ERROR);
      alert.setTitle("Sorry!");
      alert.setHeaderText(null);
      alert.setContentText("Could not save to Gallery: " + exception.getMessage());
      alert.showAndWait();
    }	
  }

  @FXML protected void showTemplates(ActionEvent event)	throws Exception {

    Scene scene = this.getAssociatedView().getScene(); 

    String templatesPath = null;
    // for OS X
    if (SystemUtils.IS_OS_MAC_OSX) {
      String appPath = null;
      Class<?> fileManager;
      try {
        fileManager = Class.forName("com.apple.eio.FileManager");

        Method getPathToApplicationBundle = fileManager.getMethod("getPathToApplicationBundle");
        appPath = (String) getPathToApplicationBundle.invoke(null);
        templatesPath = appPath + "/Contents/Java/" + TEMPLATES_DIR;
      } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
          | IllegalArgumentException | InvocationTargetException e) {
        e.printStackTrace();
        // Rethrown, unlike in addToFavorites, so the dialog is not opened on a bad path.
        throw e;
      }	
    }
    // for other systems
    else {
      templatesPath = TEMPLATES_DIR;
    }

    File templatesFolder = new File(templatesPath);

    // Creating the folder lets it serve as the chooser's starting directory before any favourite.
    templatesFolder.mkdirs();

    File chosenFile = FileChooserBuilder.create().title("Select image file")
      .initialDirectory(templatesFolder).extensionFilters(FileFilters.IMAGE, FileFilters.ALL).build()
      .showOpenDialog(scene.getWindow());

    // Null means the dialog was cancelled. The current selection is kept.
    if (chosenFile == null) {
      return;
    }

    // Opening the stream first makes a missing or unreadable file fail before conversion. The
    // selection is updated only after the image loads, so a failed load keeps the previous
    // selection.
    try (InputStream in = new FileInputStream(chosenFile)) {
      Image img = ImageUtils.convertImage(chosenFile);
      imagePreview.setImage(img);
      // take a throwaway 1x1 snapshot of the preview
      imagePreview.snapshot(new SnapshotParameters(), new WritableImage(1, 1));
      appContext.selectedImageProperty().set(img);
      selectedFile = chosenFile;
    }
    catch (IOException exception) {
      exception.printStackTrace();
    }
  }	

  /**
   * Launch FileChooser for a user selected InputFile
   * The Image View is used for display /thumb nail 
   */
  @FXML protected void handleOpen(ActionEvent event) {
    Scene scene = this.getAssociatedView().getScene(); 

    // Initialize file chooser
    Preferences pref = Preferences.userNodeForPackage(LoadController.class);
    // The last used folder is kept under the LoadController package node. If the saved entry is
    // not an existing directory, the working directory is used.
    File defaultFolder = new File(pref.get(DEFAULT_DIR_KEY, System.getProperty("user.dir")));
    if (!defaultFolder.isDirectory()) {
      defaultFolder = new File(System.getProperty("user.dir"));	
    }
    // The selected location of an image and the associated folder
    File chosenFile = FileChooserBuilder.create().title("Select image file")
      .initialDirectory(defaultFolder).extensionFilters(FileFilters.IMAGE, FileFilters.ALL).build()
      .showOpenDialog(scene.getWindow());
    // Assigned before the null check, so cancelling clears the selection and addToFavorites then
    // does nothing.
    selectedFile = chosenFile;
    if (chosenFile == null) {
      return;
    }
    // Only a confirmed choice updates the remembered folder.
    pref.put(DEFAULT_DIR_KEY, chosenFile.getParent());

    try {
      Image img = ImageUtils.convertImage(chosenFile);
      imagePreview.setImage(img);
      // take a throwaway 1x1 snapshot of the preview
      imagePreview.snapshot(new SnapshotParameters(), new WritableImage(1, 1));
      appContext.selectedImageProperty().set(img);
    }
    catch (IOException exception) {
      exception.printStackTrace();
    }
  }


  @Override
  public void activateNotify(AppContext ctx) {
    appContext = ctx;

    // Default Image Selected
    ClassLoader loader = this.getClass().getClassLoader();
    // The default image is set only when nothing is selected, so an earlier choice survives the
    // page being shown again.
    if (ctx.selectedImageProperty().get() == null) { // if no image is selected
      Image defaultImage = new Image(loader.getResource(DEFAULT_IMAGE).toExternalForm());
      ctx.selectedImageProperty().set(defaultImage);	
    }			
    // The preview shows the picture the video will use, also one chosen in the other image view.
    imagePreview.setImage(ctx.selectedImageProperty().get());
  }

  @Override
  public void initialize() {}

  /**
   * Instantiate (and initialize) an ImageLoadController.
   * @return controller instance (call its getView() method to get the view Pane)
   * @throws IOException if anything goes wrong during instantiation
   *                     or initialization
   */
  public static ImageLoadController instantiate() throws IOException {
    return instantiate(ImageLoadController.class);
  }

  /**
   * Pane getter
   * @return Pane
   */
  public Pane getView() {
    return parentPane;
  }

  /**
   * Closes the window
   */
  public void close() {
    // Hides the window that holds this view, not just the pane.
    parentPane.getScene().getWindow().hide();
  }	


}
