// Stand-in for the JavaFX 8 builder that JavaFX 9 removed: the methods the program calls, each
// setting up the real Path.
package javafx.scene.shape;

public class PathBuilder
{
    private final Path path = new Path();

    public static PathBuilder create()
    {
        return new PathBuilder();
    }

    public PathBuilder styleClass(String... styleClasses)
    {
        path.getStyleClass().addAll(styleClasses);
        return this;
    }

    public Path build()
    {
        return path;
    }
}
