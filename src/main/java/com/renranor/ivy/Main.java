/*
 * Starts the JavaFX desktop application and ties its life cycle to a single wizard pane. init runs
 * first, before any window exists: it publishes the instance through getMainInstance, sets
 * IAPUnlocked from the stored key, raises logging to TRACE when asked, and records the install
 * directory in the install.dir system property. start then builds the window around a new
 * WizardPane, shows it and activates the pane, and stop cancels whatever background service the
 * wizard's controller still has running.
 */
package com.renranor.ivy;

import ch.qos.logback.classic.Level;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.ui.wizard.WizardPane;
import com.renranor.ivy.util.ImageUtils;
import com.renranor.ivy.util.PropertiesUtil;
import com.renranor.ivy.util.UnlockCodeUtil;

import java.net.URL;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.ProtectionDomain;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.SystemUtils;

public class Main extends Application
{
	/**
	 * Created in start; stop reads it without a null check, so it relies on start having run.
	 */
	private WizardPane root;
    private static Main mainInstance;
    /**
     * Becomes true only in init, when UnlockCodeUtil.check accepts the value PropertiesUtil reads
     * under "key"; nothing shown sets it back.
     */
    public boolean IAPUnlocked = false;
    public static int TOTAL_USES = 5;
    public static int SHOW_HELP_USES = 3;
	
	public WizardPane getRoot()
	{ return root; }
	
	public static void main(String[] args)
	{
		launch(args);
	}

    public static Main getMainInstance() {
        return mainInstance;
    }


	/**
	 * Shared application initialization.  Do not access JavaFX
	 * from within this method.
	 * 
	 * @see javafx.application.Application#init()
	 */
	@Override
	public void init() throws Exception
	{
		super.init();
        mainInstance = this;

        // check if app is unlocked via the stored key
        if(UnlockCodeUtil.check(PropertiesUtil.read("key")))
        {
            IAPUnlocked = true;
        }


		try
		{
			// Configure logging before executing logic
			String level =
				System.getProperty(
					"debug", "false");
			// Any value other than "false", ignoring case, enables TRACE, so -Ddebug=true or
			// -Ddebug=1 both turn it on; an unset property falls back to "false".
			final boolean debug =
				(!level.equalsIgnoreCase("false"));
			
			if (debug)
			{ LogContext.setLevel(Level.TRACE); }
			
			// The installation directory is derived from the
			// location of the application code.
			
			String root = ".";
			
			final ProtectionDomain domain =
				Main.class.getProtectionDomain();
			
			if (domain != null)
			{
				final CodeSource source =
					domain.getCodeSource();

				final URL location = source.getLocation();

				root = location.toExternalForm();
				
				// A jar file or a classes/ directory resolves to the canonical path of its parent
				// folder, so a location ending in /app/lib/main.jar gives /app/lib; any other
				// location keeps its URL text.
				if (root.endsWith(".jar") ||
					root.endsWith("classes/"))
				{
					root = Paths.get(location.toURI()).getParent().
						toFile().getCanonicalPath();
				}
			}
			
			// Set even when no protection domain was found, in which case the value is ".".
			System.getProperties().put(
				"install.dir", root);
			
			LogContext.info(
				"Installation directory is '%s'", root);
		}
		catch (Exception e)
		{
			// Any failure above, such as a missing code source, is only logged, so start still
			// runs and install.dir may be left unset.
			LogContext.severe(
				e, "Unexpected error in application initialization");
		}
	}
	
	private void loadIcons(Stage stage)
	{
		Image imageIcon = null;
		final int[] iconSizes;
		
		if (SystemUtils.IS_OS_WINDOWS)
		{
			// We don't need an icon for every possible
			// size
			iconSizes = new int [] { 16, 24, 32, 48 };
		}
		else
		{
			// Assume alternative have more consumable
			// sizes
			iconSizes = new int [] { 16, 32, 64, 128,
				256 };			
		}
		
		for (int i = 0; i < iconSizes.length; i++)
		{
			// The same image resource is decoded once per size, scaled to a square of that size
			// with its ratio kept and smooth filtering on.
			imageIcon =
				new Image(
					ImageUtils.class.getResource(
						"/images/DIO.png").toExternalForm(),
					iconSizes[i],
					iconSizes[i],
					true,
					true);
			
			stage.getIcons().add(imageIcon);
		}
	}
	
	/**
	 * Provides an entry point for JavaFX initialization and
	 * application-specific logic.
	 * 
	 * @see javafx.application.Application#start(javafx.stage.Stage)
	 */
	@Override
	public void start(Stage stage) throws Exception
	{
        // Closing the window ends the JVM, because System.exit(0) follows the JavaFX exit request
        // at once.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>()
        {

            @Override
            public void handle(WindowEvent event) {
                Platform.exit();
                System.exit(0);
            }
        });

		loadFonts();
		
		stage.setTitle("Dio Editor");

		root = new WizardPane(getHostServices());
		
		Scene scene = new Scene(root);
		
		loadIcons(stage);
		
		stage.setScene(scene);
		stage.sizeToScene();
		stage.show();
		
		root.activate();
	}

	private void loadFonts()
	{
		// Registers the font at size 12, so it can be used by family name once the scene is built.
		Font.loadFont(
			Main.class.getResource(
				"/ubuntu-font-family-0.80/Ubuntu-R.ttf").
				toExternalForm(),
			12.0);
	}
	
	/*
	 * Trap termination through GUI and cancel any active processing
	 */
	@Override
	public void stop() throws Exception
	{
		LogContext.fine("Application shutting down");
		
		Service<?> active =
			root.getWizardController().getActiveService();
		
		if (active != null)
		{ active.cancel(); }
	}
}
