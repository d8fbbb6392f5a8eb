// Stand-in for the JavaFX 8 builder that JavaFX 9 removed: the methods the program calls, each
// setting up the real DropShadow.
package javafx.scene.effect;

import javafx.scene.paint.Color;

public class DropShadowBuilder
{
    private final DropShadow shadow = new DropShadow();

    public static DropShadowBuilder create()
    {
        return new DropShadowBuilder();
    }

    public DropShadowBuilder color(Color color)
    {
        shadow.setColor(color);
        return this;
    }

    public DropShadowBuilder input(Effect input)
    {
        shadow.setInput(input);
        return this;
    }

    public DropShadow build()
    {
        return shadow;
    }
}
