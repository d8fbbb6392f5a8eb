// Stand-in for the JavaFX 8 builder that JavaFX 9 removed: the methods the program calls, each
// setting up the real FileChooser.
package javafx.stage;

import java.io.File;

public class FileChooserBuilder
{
    private final FileChooser chooser = new FileChooser();

    public static FileChooserBuilder create()
    {
        return new FileChooserBuilder();
    }

    public FileChooserBuilder title(String title)
    {
        chooser.setTitle(title);
        return this;
    }

    public FileChooserBuilder initialDirectory(File directory)
    {
        chooser.setInitialDirectory(directory);
        return this;
    }

    public FileChooserBuilder extensionFilters(FileChooser.ExtensionFilter... filters)
    {
        chooser.getExtensionFilters().addAll(filters);
        return this;
    }

    public FileChooser build()
    {
        return chooser;
    }
}
