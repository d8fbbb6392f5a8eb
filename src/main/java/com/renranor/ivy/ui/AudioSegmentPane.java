package com.renranor.ivy.ui;

import com.renranor.commons.logging.LogContext;
import com.renranor.ivy.audio.AudioSegment;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

/**
 * This component view's an {@link AudioSegment}.  If given a {@link TimeLayoutTransform}, it
 * can position and size it's components into the proper alignment with the rest of the
 * {@link TimelineInterfaceComponent}.
 * <br>
 * There are several other non-{@link Node} associated values/properties in this class that are 
 * related to a layout.  
 */

public class AudioSegmentPane extends AbstractSegmentPaneLayer
{

    /**
     * Only these three modes exist; nothing in this class reads or sets a TrimMode.
     */
    enum TrimMode
    {
        NONE,START,END
    }
    
    public static final String STYLE_SEGMENT_CONTAINER = "segment-container";
    
    private ListProperty<AudioSegment> segments 
        = new SimpleListProperty<>(this,"segments");
    
    private ObjectProperty<EventHandler<TimeEvent>> onAction 
    = new SimpleObjectProperty<>();
    
    protected ObjectProperty<Duration> totalDuration
        = new SimpleObjectProperty<>(Duration.ZERO);
    
    /**
     * Default of 40 pixels; the value is read once per rebuild and passed to every segment node.
     */
    protected IntegerProperty rowHeight 
        = new SimpleIntegerProperty(this,"rowHeight",40);
    
    /**
     * Also defaults to 40, the same as rowHeight. Like rowHeight, it is read only when the nodes
     * are rebuilt.
     */
    protected IntegerProperty verticalGap 
        = new SimpleIntegerProperty(this,"verticalGap",40);
    
    /**
     * The list of {@link AudioSegment}s that this component presents
     * @return the segments
     */
    public ListProperty<AudioSegment> segmentsProperty()
    {
        return segments;
    }
    
    /**
     * Number of pixels between top of one row and top of next row.
     * @return the verticalGap
     */
    public IntegerProperty verticalGapProperty()
    {
        return verticalGap;
    }

    /**
     * Height of a segment pane in pixels.
     * @return the rowHeight
     */
    public IntegerProperty rowHeightProperty()
    {
        return rowHeight;
    }

    /**
     * Run code when this component is clicked
     * @return the onAction
     */
    public ObjectProperty<EventHandler<TimeEvent>> onActionProperty()
    {
        return onAction;
    }

    /**
     * Constructor
     */
    public AudioSegmentPane()
    {
        super();
        getStyleClass().add(STYLE_SEGMENT_CONTAINER);
       
        // listen to the segments, and update our components if there are changes
        segmentsProperty().addListener(new ListChangeListener<AudioSegment>(){

            public void onChanged(Change<? extends AudioSegment> change)
            {
                updateComponents();
            }});
    }
    

    /**
     * Get the property for the total duration
     * @return the totalDuration
     */
    public ObjectProperty<Duration> totalDurationProperty()
    {
        return totalDuration;
    }

    /**
     * Get the total duration
     * @return the totalDuration
     */
    public Duration getTotalDuration()
    {
        return totalDuration.get();
    }

    
    /**
     * A CSS ID for the given AudioSegment, rendered as its hash code
     * @param as  the AudioSegment
     * @return the CSS ID for the given AudioSegment, or an empty string for null
     */
    private String cssIdFor(AudioSegment as)
    {
        // Null gives an empty ID instead of throwing. Otherwise the ID follows the segment's
        // hashCode.
        return as != null ? String.format("%s",as.hashCode()) : "" ;
    }
    
    /**
     * Rebuild our page with nodes based on our segments, applying the current transform
     */
    @Override
    protected void updateComponents()
    {
        // Clearing comes first, so an empty list or a missing transform leaves the pane blank
        // rather than showing old nodes.
        getChildren().clear();
        
        if(segments.size() <= 0)
            return;
        
        //the transform we have must to be set before any components
        // are created. 
        TimeLayoutTransform transform = transformProperty().get();
        // Without a transform no node can be placed, so the pane stays empty until the next
        // rebuild.
        if(transform == null)
        {
            LogContext.warning("Unexpected null transform");
            return;
        }
        
        List<Node> nodes = new ArrayList<>(segments.size());
        Insets snapped=getInsets();
        int speechIndex = 0;
        // Segments are walked in list order, so display numbers follow that order.
        for(AudioSegment as: segments)
        {
            // never display invalid segments
            if (!as.isValid())
            {
                // Skipped segments use up no display number.
                continue;
            }

            // compute the index that will be displayed on the recorded segment. 
            int displayIndex = -1;
            
            if (as.getType() == AudioSegment.AudioSegmentType.SPEECH)
            {
                // Only valid SPEECH segments are numbered, from 0 upward. Every other segment gets
                // -1. For example, speech, invalid speech, another type, speech gives 0, skipped,
                // -1, 1.
                displayIndex = speechIndex++;
            }
            
            AudioSegmentNode n = new AudioSegmentNode(as,
                                                      displayIndex,
                                                      transform,
                                                      rowHeightProperty().get(),
                                                      verticalGapProperty().get());
            n.setId(cssIdFor(as));
            // Every node gets the same origin, the top-left corner inside the pane's insets.
            n.setLayoutX(snapped.getLeft());
            n.setLayoutY(snapped.getTop());
            
            nodes.add(n);
        }
        
        // The nodes are installed with one replace rather than being added one at a time.
        getChildren().setAll(nodes);

        // Setting these replaces any earlier handler, so rebuilds do not stack handlers. They stay
        // installed after a later rebuild empties the pane.
        PlaybackOnPressHandler handler = new PlaybackOnPressHandler();
        setOnMousePressed(handler);
        setOnMouseReleased(handler);
    }
    
    /**
     * {@link EventHandler} class for responding to button presses and releases in place of something like the ubiquitous onAction.
     */
    public class PlaybackOnPressHandler  implements EventHandler<MouseEvent>
    {

        @Override
        public void handle(MouseEvent t)
        {
          // A press reports the time under the pointer. A release reports a null time, so a
          // listener can tell the two apart.
          if (t.getEventType() == MouseEvent.MOUSE_PRESSED)
          {
            selectTime(t);
          }
          else if (t.getEventType() == MouseEvent.MOUSE_RELEASED)
          {
            selectTime(null);
          }
        }
    }

    /**
     * Inform listeners that playback should change.
     * A null mouse event still causes an action event to fire, with a null time.
     *
     * @param me the mouse event that led here, or null
     */
    private void selectTime(MouseEvent me)
    {
        // if we have any listeners
        if (onAction.isNotNull().get())
        {
            // A null time is sent on purpose when there is no mouse event.
            Duration duration = null;
            if(me != null)
                duration = sceneToTime(me.getSceneX(),me.getSceneY());
            TimeEvent evt = new TimeEvent(this, duration);
            onAction.get().handle(evt);
        }
    }
    
    // this will unbind from our source data
    @Override
    protected void unbindAllImpl()
    {
        // Only segments and totalDuration are unbound here.
        segments.unbind();
        totalDuration.unbind();
    }

}
