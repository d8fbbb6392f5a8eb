package com.renranor.ivy.ui;

import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.ui.wizard.WizardPane;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Shape;
import javafx.util.Duration;

/**
 * A handle for viewing and manipulating a point in time
 */

public class EndpointMarkerController extends AbstractController
{
    public static final String STYLE_ENDPOINT = "endpoint-marker";

    /**
     * Key nudge step, and its multiplier while shift is held
     */
    private static final int NUDGE_AMOUNT_MS = 250;
    /**
     * The nudge is 250 ms, or 1000 ms with shift. UP and DOWN multiply by a further 10, giving
     * 2500 ms, or 10000 ms with shift.
     */
    private static final int NUDGE_MULTIPLIER = 4;

    private String name = null;

    /**
     * {@link EndpointMarkerController} mate in controller pair for this endpoint marker
     */
    private EndpointMarkerController mate = null;
    
    // offsets that position the marker view relative to the point of its marked time
    private final int Y_OFFSET=20;
    /**
     * The view is drawn 8 px left of and 20 px above the point for its time. For example, a point
     * at (300, 50) puts the view at (292, 30).
     */
    private final int X_OFFSET=8;

    /**
     * Time of this marked point. Units are consistent with timeline
     */
    private ObjectProperty<Duration> markedTime =
            new SimpleObjectProperty<Duration>(Duration.ZERO);

    /**
     * Time <-> Screen pixel position transform
     */
    private ObjectProperty<TimeLayoutTransform> transform = 
            new SimpleObjectProperty<TimeLayoutTransform>();

    @FXML
    protected Shape markerTop;

    @FXML
    protected Shape vLine;

    /**
     * {@link AppContext} for this object. 
     * This is so we get main app content without needing to build 
     * in injected dependencies
     */
    private AppContext appContext;
    /**
     * This context can later be replaced by activateNotify.
     */
    public EndpointMarkerController()
    {
        appContext = WizardPane.getInstance();
    }

    /**
     * Time of this marked point. Units are consistent with timeline
     */
    public ObjectProperty<Duration> markedTimeProperty()
    {
        return markedTime;
    }

    /**
     * Time <-> Screen pixel position transform
     */
    public ObjectProperty<TimeLayoutTransform> transformProperty()
    {
        return transform;
    }

    @Override
    public void activateNotify(AppContext context)
    {
        appContext = context;
    }

    @Override
    public void initialize()
    {
        final Pane pane=getAssociatedView();
        // while initializing, make the thing invisible until we get sensible values
        pane.setVisible(false);
        // The pane must receive mouse events and keyboard focus so it can be dragged, clicked and
        // nudged.
        pane.setMouseTransparent(false);
        pane.setFocusTraversable(true);

        // when a property changes, we always update the position
        ChangeListener<Object> updateListener = new ChangeListener<Object>()
        {
            public void changed(ObservableValue<? extends Object> value,
                                Object oldValue,
                                Object newValue)
            {
                updatePosition();
            }};

        // reposition whenever the time or the transform changes
        markedTimeProperty().addListener(updateListener);
        transformProperty().addListener(updateListener);

        // take focus when pressed
        pane.setOnMousePressed(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent t)
            {
                pane.requestFocus();
            } });

        pane.setOnMouseDragged(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent t)
            {
                TimeLayoutTransform trans=transformProperty().get();
                if (trans != null)
                {
                    // get the time associated with the drag position, that time is then set as the new
                    // marked time
                    Point2D newTimePoint = pane.getParent().sceneToLocal(t.getSceneX(), t.getSceneY());
                    // The pointer is converted into the parent's coordinates, the same space
                    // updatePosition lays out in. Y_OFFSET is added back to match the upward shift
                    // of the view.
                    Duration dragTime    = trans.toTime(newTimePoint.getX(), newTimePoint.getY()+Y_OFFSET);
                    markedTimeProperty().set(dragTime);
                }
            }
        });
        
        // When a marker loses focus to anything other than its mate, focus goes back to the mate.
        // This keeps focus inside the pair once either marker has it.
        pane.focusedProperty().addListener(new ChangeListener<Boolean>(){

            @Override
            public void changed(ObservableValue<? extends Boolean> value,
                                                       Boolean oldValue, 
                                                       Boolean newValue)
           {
               // if we lost focus and the mate already has it, there is nothing to do
               if(oldValue && mate != null && mate.getAssociatedView().focusedProperty().get())
               {
                   return;
               }
               
                // otherwise a lost focus goes to the mate
                if (oldValue && mate != null)
                {
                    mate.requestFocus();
                }
            }});

        pane.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent t)
            {
                // consume this event, we'll deal with it
                t.consume();

                // the base rate that we'll move
                int baseWarpMS = t.isShiftDown() ? NUDGE_AMOUNT_MS * NUDGE_MULTIPLIER : NUDGE_AMOUNT_MS;
                Duration currentTime = markedTimeProperty().get();
                Duration newTime = null;
                
                switch(t.getCode())
                {
                    // we want to nudge the point, which shifts the focus by a set amount, or warp it by 10x that
                    case LEFT:
                        newTime = currentTime.subtract(Duration.millis(baseWarpMS));
                        break;
                    case RIGHT:
                        newTime = currentTime.add(Duration.millis(baseWarpMS));
                        break;
                    case UP:
                        newTime = currentTime.add(Duration.millis(baseWarpMS * 10));
                        break;
                    case DOWN:
                        newTime = currentTime.subtract(Duration.millis(baseWarpMS * 10));
                        break;
                    // a tab moves focus to the mate
                    case TAB:
                        // The mate must already have been set through setName.
                        mate.requestFocus();
                        break;
                    default:
                        break;
                }
                
                // change the location if we should
                if(newTime != null)
                {
                    // No bounds are applied here. For example, LEFT at 100 ms gives -150 ms.
                    markedTimeProperty().set(newTime);
                }
                
            }
       });
    }

    /**
     * Set the name of this endpoint in the mate pair, and look up the mate
     * if we don't have one yet
     */
    public void setName(String name)
    {
        // The mate is looked up only while none is set. If the other marker is not registered yet,
        // mate stays null until a later call.
        this.name = name;
        // set the mate if we don't have one
        if (mate == null)
        {
            // the mate is the other endpoint registered in the app context
            if(EndpointEditingOverlay.START.equals(this.name))
                mate = (EndpointMarkerController) appContext.getFocusIdByName(EndpointEditingOverlay.END)  ;
            else
                mate = (EndpointMarkerController) appContext.getFocusIdByName(EndpointEditingOverlay.START)  ;
        }
    }

    /**
     * The name of this endpoint, normally "start" or "end"
     */
    public String getName()
    {
        return name;
    }

    /**
     * The controller acts as a presenter for a view, so it's the job of 
     * the controller to move the view... depending on where the time property
     * is.  
     */
    public void updatePosition()
    {
        Pane view = getAssociatedView();
        TimeLayoutTransform trans = transform.get();
        Duration time = markedTime.get();
        // A missing transform or time hides the view instead of leaving it at its old position.
        if (trans != null && time != null)
        {
            // the screen pixel position of this time
            Point2D screenPosition = trans.fromTime(time);
            view.setLayoutX(screenPosition.getX()-X_OFFSET);
            view.setLayoutY(screenPosition.getY()-Y_OFFSET);
            view.setVisible(true);
        }
        else
        {
            view.setVisible(false);
        }
    }

    public void requestFocus()
    {
        getAssociatedView().requestFocus();
    }
}
