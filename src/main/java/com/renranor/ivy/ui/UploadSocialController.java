/*
 * Runs the wizard step where the user picks upload targets (YouTube, Facebook, Dropbox, FTP) and
 * logs in to each service. activateNotify must run first: it stores the context and managers and
 * binds each checkbox into an upload flag on the AppContext. Ticking a service calls checkLogin,
 * which may open a login window with an embedded WebView or a logout dialog. When those windows
 * finish, resolveCheckBoxes unticks any service that is still not logged in. The Facebook and
 * YouTube checks also measure the recording length between its start and end endpoints and warn
 * when it is over that service's limit.
 */
package com.renranor.ivy.ui;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.Main;
import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.networking.AbstractSocialManager;
import com.renranor.ivy.networking.DropBoxManager;
import com.renranor.ivy.networking.FacebookManager;
import com.renranor.ivy.networking.YouTubeManager;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.HBoxBuilder;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class UploadSocialController extends AbstractController {

	/**
	 * Set in activateNotify; every handler below reads it or the managers taken from it, so they
	 * rely on that call having happened.
	 */
	private AppContext appContext;
	private YouTubeManager ytManager;
	private FacebookManager fbManager;
	private DropBoxManager dbManager;

	@FXML protected BorderPane parentPane;
	@FXML protected CheckBox youTubeBox;
	@FXML protected CheckBox facebookBox;
	@FXML protected CheckBox dropboxBox;
	@FXML protected CheckBox ftpBox;

	@FXML protected ComboBox<String> facebookPageChooser;
	@FXML protected Button youtubeSettingsButton;
	@FXML protected Button facebookSettingsButton;
	@FXML protected Button dropboxSettingsButton;

	@FXML
	protected void doNoUpload(ActionEvent event){
		// Because activateNotify binds these boxes into the AppContext flags, clearing them also
		// turns off every upload flag before the wizard moves on.
		youTubeBox.selectedProperty().set(false);
		facebookBox.selectedProperty().set(false);
		dropboxBox.selectedProperty().set(false);
		ftpBox.selectedProperty().set(false);
		Main.getMainInstance().getRoot().getWizardController().nextNow(event);
	}
	
	@FXML
	protected void showFacebookSettings(ActionEvent event) throws IOException{
		showSettings(fbManager);
	}

	@FXML
	protected void showYouTubeSettings(ActionEvent event) throws IOException {
		showSettings(ytManager);
	}

	@FXML
	protected void showDropboxSettings(ActionEvent event) {
		showSettings(dbManager);
	}

	@FXML
	protected void checkFacebookLogin() {


		// The page list is filled only once per login; a Facebook logout clears it, so the next
		// successful login fills it again.
		if (checkLogin(fbManager)) {
			if (facebookPageChooser.getItems().isEmpty()) {
				showFacebookSites();
			}
		}
		
		// Length is end minus start, e.g. start at 5 min and end at 27 min gives 22 min, which
		// passes the 20-minute check and opens the warning. toMinutes returns a fractional double,
		// so 19.9 minutes does not trigger it.
		Duration duration = appContext.endEndpointProperty().get().subtract(appContext.startEndpointProperty().get());
		LogContext.fine("Duration %s",duration.toMinutes());
		if (duration.toMinutes() >= 20) {
			final Stage stage = new Stage();
			stage.initModality(Modality.WINDOW_MODAL);
			stage.initStyle(StageStyle.UTILITY);
			stage.setTitle("Recording too long for Facebook");
			Button button = new Button("OK");
			button.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					// OK drops Facebook from the upload, then re-syncs the other boxes with their
					// login state.
					facebookBox.selectedProperty().set(false);
					resolveCheckBoxes();
					stage.close();
				}
			});
			Text text = new Text("Facebook limits the length of uploaded videos to 20 minutes, please trim your recording if you want to upload to facebook");

			VBox box = VBoxBuilder.create()
					.children(text, button)
					.alignment(Pos.CENTER)
					.padding(new Insets(20, 20, 20, 20))
					.build();
			box.setSpacing(10);
			
			stage.setScene(new Scene(box));
			stage.show();

		}

	}

	private void showFacebookSites() {
		// The chooser shows the site keys; each key's value is the token that the chooser's
		// listener in activateNotify passes to the manager.
		for (Map.Entry<String, String> site : fbManager.getSites().entrySet()) {
			if (site.getKey() == "My Page"){
				facebookPageChooser.getItems().add(0, site.getKey());
			}else{
				facebookPageChooser.getItems().add(site.getKey());
			}
		}
		// Selecting the first entry fires that value listener, so a token is set as soon as the
		// list is filled.
		facebookPageChooser.getSelectionModel().select(0);
		facebookPageChooser.getStylesheets().add(getClass().getResource("/styles/ComboBox.css").toExternalForm());

	}

	@FXML
	protected void checkYoutubeLogin() {

		checkLogin(ytManager);
		Duration duration = appContext.endEndpointProperty().get().subtract(appContext.startEndpointProperty().get());
		LogContext.fine("Duration %s",duration.toMinutes());
		// The warning appears only while the YouTube flag is still on; it is bound to the box, so
		// a failed login that unticked it skips the dialog.
		if (duration.toMinutes() >= 15 && appContext.youTubeProperty().get()) {
			final Stage stage = new Stage();
			stage.initModality(Modality.WINDOW_MODAL);
			stage.initStyle(StageStyle.UTILITY);
			stage.setTitle("Recording may be too long for YouTube");
			Button button = new Button("OK");
			button.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					// Unlike the Facebook dialog, OK keeps YouTube selected; the user is only
					// warned.
					resolveCheckBoxes();
					stage.close();
				}
			});
			Text text = new Text("This upload is more than 15 minutes long, and may fail unless you have verified your account with YouTube");
			Hyperlink hyperlink = new Hyperlink("https://support.google.com/youtube/answer/71673?hl=en");
			hyperlink.setText("Tell me More");
			hyperlink.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					// Opens the help page in the system browser through AWT Desktop; failures are
					// only printed.
					URI uri;
					try {
						uri = new URI("https://support.google.com/youtube/answer/71673?hl=en");
						Desktop.getDesktop().browse(uri);
					} catch (IOException | URISyntaxException e) {
						e.printStackTrace();
					}  
				}
			});

			VBox box = VBoxBuilder.create()
					.children(text, hyperlink, button)
					.alignment(Pos.CENTER)
					.padding(new Insets(20, 20, 20, 20))
					.build();
			
			box.setSpacing(10);
			stage.setScene(new Scene(box));
			stage.show();
		}
	}

	@FXML
	protected void checkDropboxLogin() {

		checkLogin(dbManager);
	}

	@Override
	public void activateNotify(AppContext appContext) {
		this.appContext = appContext;
		ytManager = appContext.getYouTubeManager();
		// Only the YouTube manager is initialized here.
		ytManager.initialize();
		fbManager = appContext.getFacebookManager();
		dbManager = appContext.getDropboxManager();
		
		// These are one-way bindings: the context flags follow the boxes and cannot be set
		// directly while bound.
		appContext.youTubeProperty().bind(youTubeBox.selectedProperty());
		appContext.facebookProperty().bind(facebookBox.selectedProperty());
		appContext.dropboxProperty().bind(dropboxBox.selectedProperty());
		appContext.ftpProperty().bind(ftpBox.selectedProperty());
		// The page chooser is shown only while Facebook is selected.
		facebookPageChooser.visibleProperty().bind(appContext.facebookProperty());
		
		facebookPageChooser.valueProperty().addListener(new ChangeListener<String>(){

			@Override
			public void changed(ObservableValue observable,
					String oldValue, String newValue) {
				// The value becomes null when the items are cleared on logout, so no token is set
				// then.
				if (newValue != null)
					fbManager.setToken(fbManager.getSites().get(newValue));

			}

		});
	}

	@Override
	public void initialize() {
	}
	public static UploadSocialController instantiate() throws IOException{
		return instantiate(UploadSocialController.class);
	}

	public Pane getView() {
		return parentPane;
	}

	public void close() {
		parentPane.getScene().getWindow().hide();
	}

	/**
	 * Returns true at once if already logged in, or if the manager's own login check succeeds.
	 * Otherwise it opens the settings window and returns false, because that login finishes later
	 * in the window.
	 */
	private boolean checkLogin(AbstractSocialManager manager) {

		if (manager.isLoggedIn())
			return true;
		if (manager.checkLogin())
			return true;
		showSettings(manager);
		return false;
	}
	
	private Scene showLogout(final Stage stage, final AbstractSocialManager manager){
		// The stage passed in must not be shown yet: JavaFX allows initModality and initStyle only
		// before a stage is first shown.
		stage.initModality(Modality.WINDOW_MODAL);
		stage.initStyle(StageStyle.UTILITY);
		stage.setTitle("Logged in as " + manager.getUser());
		final Button button = new Button("Log out of "+manager.name());
		Button cancelButton = new Button("Cancel");
		button.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// After logout, resolveCheckBoxes unticks this service's box, because it now fails
				// the logged-in test.
				manager.logout();
				resolveCheckBoxes();
				stage.close();
				if (manager.name() == "Facebook")
					facebookPageChooser.getItems().clear();
			}
		});
		cancelButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				stage.close();
			}
		});
		Text text = new Text("Currently logged in as " + manager.getUser() + " Would you like to logout?");

		HBox buttonBox = HBoxBuilder.create()
				.children(button, cancelButton)
				.alignment(Pos.CENTER)
				.padding(new Insets(20, 20, 20, 20))
				.build();
		buttonBox.setSpacing(10);
		
		VBox box = VBoxBuilder.create()
				.children(text, buttonBox)
				.alignment(Pos.CENTER)
				.padding(new Insets(20, 20, 20, 20))
				.build();
		
		box.setSpacing(10);
		return new Scene(box);
	}

	private void showSettings(final AbstractSocialManager manager) {
		// A new window is made on each call. Its close-request handler runs only when the user
		// closes the window from the title bar, not on stage.close(). So a successful login keeps
		// its box ticked.
		final Stage stage = new Stage();
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {

			@Override
			public void handle(WindowEvent event) {
				resolveCheckBoxes();				
			}
		});
		BorderPane pane = new BorderPane();
		
		Scene loginScene;
		// Not logged in: the manager's auth URL is loaded into an embedded browser, and the window
		// stays open until authorization succeeds.
		if (!manager.isLoggedIn()){
			manager.checkLogin();
			String authURL = manager.getAuthURL();
			WebView view = new WebView();
			final WebEngine webEngine = view.getEngine();
			webEngine.load(authURL);
			LogContext.fine("REQ URL: %s",authURL);
			pane.setCenter(view);
			webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
				@Override
				public void changed(ObservableValue observable,
						Worker.State oldState, Worker.State newState) {
					// Each finished page load, redirects included, is handed to authorize. A
					// result of 0 ends the login; any other result leaves the window open for the
					// next page.
					if (newState == Worker.State.SUCCEEDED) {
						if (manager.authorize(webEngine) == 0){
							if (manager.name() == "Facebook")
								showFacebookSites();
							stage.close();
						}
					}
				}			
			});
			loginScene = new Scene(pane,750,500);
			stage.setTitle("Login to "+manager.name());
		}
		else{
			// Already logged in: the same window instead offers to log out.
			loginScene = showLogout(stage, manager);

		}
		stage.setScene(loginScene);

		stage.show();
	}
	private void resolveCheckBoxes() {
		// A box stays ticked only if it was ticked and its service is logged in; this never ticks
		// a box. FTP has no login and is left as it is.
		youTubeBox.setSelected(youTubeBox.selectedProperty().get() && ytManager.isLoggedIn());
		facebookBox.setSelected(facebookBox.selectedProperty().get() && fbManager.isLoggedIn());
		dropboxBox.setSelected(dropboxBox.selectedProperty().get() && dbManager.isLoggedIn());		
		
		
	}

}
