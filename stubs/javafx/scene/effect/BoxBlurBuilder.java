// Stand-in for the JavaFX 8 builder that JavaFX 9 removed: the methods the program calls, each
// setting up the real BoxBlur.
package javafx.scene.effect;

public class BoxBlurBuilder
{
    private final BoxBlur blur = new BoxBlur();

    public static BoxBlurBuilder create()
    {
        return new BoxBlurBuilder();
    }

    public BoxBlurBuilder height(double height)
    {
        blur.setHeight(height);
        return this;
    }

    public BoxBlurBuilder width(double width)
    {
        blur.setWidth(width);
        return this;
    }

    public BoxBlur build()
    {
        return blur;
    }
}
