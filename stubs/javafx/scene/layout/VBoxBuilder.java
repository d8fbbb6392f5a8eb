// Stand-in for the JavaFX 8 builder that JavaFX 9 removed: the methods the program calls, each
// setting up the real VBox.
package javafx.scene.layout;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;

public class VBoxBuilder
{
    private final VBox box = new VBox();

    public static VBoxBuilder create()
    {
        return new VBoxBuilder();
    }

    public VBoxBuilder children(Node... children)
    {
        box.getChildren().addAll(children);
        return this;
    }

    public VBoxBuilder alignment(Pos alignment)
    {
        box.setAlignment(alignment);
        return this;
    }

    public VBoxBuilder padding(Insets padding)
    {
        box.setPadding(padding);
        return this;
    }

    public VBox build()
    {
        return box;
    }
}
