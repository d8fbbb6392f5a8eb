package com.renranor.ivy.ui;

import com.renranor.ivy.model.AppContext;
import com.renranor.ivy.ui.wizard.WizardPane;

import java.io.IOException;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/**
 * This {@link Pane} holds the movable markers allowing for setting the start and end time
 * of a selection
 * This is a composite view constructed around the fact that there needs to be two regions
 * that can change independently. Its transform synchronizes this component with 
 * the timeline it is associated with
 *   
 */

public class EndpointEditingOverlay extends AbstractSegmentPaneLayer
{
    private static final String STYLE_START = "start-marker";
    private static final String STYLE_END = "end-marker";
    
    // used to identify this marker in the AppContext
    public static final String START = "start";
    public static final String END = "end";

    /**
     * The start time for the selection
     */
    private ObjectProperty<Duration> startTime = new SimpleObjectProperty<Duration>();
    /**
     * The end time for the selection
     */
    private ObjectProperty<Duration> endTime = new SimpleObjectProperty<Duration>();

    /**
     * {@link Controller}s for the components this container holds so we can forward them properties
     */
    private EndpointMarkerController startMarker, endMarker;
    /**
     * Handler for action events fired by this overlay
     */
    private ObjectProperty<EventHandler<ActionEvent>> onAction = 
            new ObjectPropertyBase<EventHandler<ActionEvent>>(){

        // Installing the handler as the ACTION handler of this node is what lets fireActionEvent
        // reach it.
        @Override
        protected void invalidated()
        {
            EndpointEditingOverlay.this.setEventHandler(ActionEvent.ACTION, get());
        }

        @Override
        public Object getBean()
        {
            return EndpointEditingOverlay.this;
        }

        @Override
        public String getName()
        {
            return "onAction";
        }
    };

    public ObjectProperty<Duration> startTimeProperty() { return startTime; }

    public ObjectProperty<Duration> endTimeProperty() { return endTime; }

    public ObjectProperty<EventHandler<ActionEvent>> onActionProperty(){ return onAction; } 

    public final void setOnAction(EventHandler<ActionEvent> value) { onActionProperty().set(value); }

    public final EventHandler<ActionEvent> getOnAction() { return onActionProperty().get(); } 

    /**
     * Fire an action event, done when the user releases the space key
     */
    protected void fireActionEvent() { fireEvent(new ActionEvent()); }

    /**
     * It would be nicer to autowire the global app context to this class at construction.
     */
    public EndpointEditingOverlay()
    {
        // WizardPane must already have an instance before this overlay is built, because the
        // markers register with it.
        AppContext appContext = WizardPane.getInstance();

        // only the markers themselves, not the empty area, pick up mouse events
        setMouseTransparent(false);
        // With picking limited to drawn content, presses on empty space fall through to the layers
        // underneath.
        setPickOnBounds(false);
        // we can use standard container CSS
        getStyleClass().add(AudioSegmentPane.STYLE_SEGMENT_CONTAINER);

        // instantiate our top level children
        try
        {
            // create the markers for the top level of this container
            startMarker = AbstractController.instantiate(EndpointMarkerController.class);
            Pane startMarkerView=startMarker.getAssociatedView();
            startMarkerView.getStyleClass().add(STYLE_START);
            getChildren().add(startMarkerView);
            // sync the controller and the view
            startMarker.markedTimeProperty().bindBidirectional(startTime);  
            startMarker.transformProperty().bind(transformProperty());

            endMarker = AbstractController.instantiate(EndpointMarkerController.class);
            Pane endMarkerView=endMarker.getAssociatedView();
            endMarkerView.getStyleClass().add(STYLE_END);
            getChildren().add(endMarkerView);
            endMarker.markedTimeProperty().bindBidirectional(endTime);  
            endMarker.transformProperty().bind(transformProperty());

            // register the controllers so each marker can find its mate
            appContext.registerFocusId(START, startMarker) ;
            appContext.registerFocusId(END, endMarker);

            startMarker.setName(START);
            endMarker.setName(END);
        }
        catch (IOException e)
        {
            // if we couldn't find the markers to add, show an error
            OoopsDisplayer ood = new OoopsDisplayer(e, "Problem instantiating markers");
            // Nothing else is built in this case; the error view is the only child.
            getChildren().add(ood);
        }

        // A filter runs before the markers' own handlers. The markers consume key presses but not
        // releases, so space still reaches this filter.
        addEventFilter(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent t)
            {
                if (t.getCode() == KeyCode.SPACE)
                {
                    // if the start doesn't have focus, then pressing space will give it to the start
                    if(!startMarker.getAssociatedView().focusedProperty().get())
                        startMarker.requestFocus();
                    // The action fires on every space release, whichever marker had focus.
                    fireActionEvent();
                }
            }});


    }

    public void requestFocus()
    {
        startMarker.requestFocus();
    }

    /**
     * Move the endpoints to the appropriate locations due to a change in times or transform 
     */
    @Override
    protected void updateComponents()
    {
        // Both markers are repositioned whenever the overlay is asked to update.
        startMarker.updatePosition();
        endMarker.updatePosition();
        
    }

    @Override
    protected void unbindAllImpl()
    {
        startTimeProperty().unbind();
        endTimeProperty().unbind();
    }

    /**
     * Return the time associated with the endpoint that has focus
     * @return The time associated with the endpoint that has focus
     */
    public Duration getActiveEndpointTime()
    {
        // The result is null when neither marker owns focus. The overlay must be in a scene.
        Node focusOwner = getScene().getFocusOwner();
        Duration t=null;
        
        if(focusOwner==startMarker.getAssociatedView())
        {
            t = startTime.get();
        }
        else if(focusOwner==endMarker.getAssociatedView())
        {
            t = endTime.get();
        }
        
        return t;
    }
}
