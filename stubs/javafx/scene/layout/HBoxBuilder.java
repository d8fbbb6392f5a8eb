// Stand-in for the JavaFX 8 builder that JavaFX 9 removed: the methods the program calls, each
// setting up the real HBox.
package javafx.scene.layout;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;

public class HBoxBuilder
{
    private final HBox box = new HBox();

    public static HBoxBuilder create()
    {
        return new HBoxBuilder();
    }

    public HBoxBuilder children(Node... children)
    {
        box.getChildren().addAll(children);
        return this;
    }

    public HBoxBuilder alignment(Pos alignment)
    {
        box.setAlignment(alignment);
        return this;
    }

    public HBoxBuilder padding(Insets padding)
    {
        box.setPadding(padding);
        return this;
    }

    public HBox build()
    {
        return box;
    }
}
