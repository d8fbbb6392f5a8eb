package com.renranor.ivy.ui;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * A common base class for segment pane layers.
 */
public abstract class AbstractSegmentPaneLayer
    extends Region
{
    /**
     * Maps between time and layout coordinates. Each change triggers a redraw.
     */
    protected ObjectProperty<TimeLayoutTransform> transform = new SimpleObjectProperty<TimeLayoutTransform>(this, "transform");
    public ObjectProperty<TimeLayoutTransform> transformProperty() { return transform; }

    /**
     * Defaults to one time row.
     */
    protected IntegerProperty numTimeRows = new SimpleIntegerProperty(this, "numTimeRows", 1);

    
    public AbstractSegmentPaneLayer()
    {
        // react to a change in the transform with an asynchronous layout
        this.transformProperty().addListener(new ChangeListener<Object>() {
            @Override public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
                requestAsyncLayoutUpdate();
            }
        });

        // re-draw when the size changes
        ChangeListener<Number> sizeListener =
            new ChangeListener<Number>() {
                @Override public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    requestAsyncLayoutUpdate();
                }
            };
 
        widthProperty().addListener(sizeListener);
        heightProperty().addListener(sizeListener);
       }


    /**
     * Convert a 2D scene point to a {@link Duration} time value.
     */
    public Duration sceneToTime(double sceneX, double sceneY)
    {
        // Needs a transform to be set; a null transform throws here.
        Point2D nodePt = sceneToLocal(sceneX, sceneY);
        return transformProperty().get().toTime(nodePt.getX(), nodePt.getY());
    }

    /**
     * Submit an asynchronous layout request. This has the effect of calling {@link #updateComponents()} later.
     */
    protected void requestAsyncLayoutUpdate()
    {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                updateComponents();
            }
        });
    }

    /**
     * Update the sub-components of the node. It is called on the JavaFX Application Thread.
     */
    protected abstract void updateComponents();

    /**
     * Unbind all properties from their controllers.
     */
    public final void unbindAll()
    {
        // Subclass bindings are released first, then the transform's.
        unbindAllImpl();
        transformProperty().unbind();
    }

    /**
     * Override to unbind all observable properties that are bound to other controllers.
     */
    protected abstract void unbindAllImpl();
}
