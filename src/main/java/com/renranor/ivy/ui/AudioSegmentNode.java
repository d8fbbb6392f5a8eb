package com.renranor.ivy.ui;

import com.renranor.ivy.audio.AudioSegment;

import java.util.LinkedList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The visual representation of a single audio segment. An audio segment is a
 * contiguous chunk of audio representing either speech or non-speech.
 */
class AudioSegmentNode extends Group
{
    private static final String TIME_FORMAT = "mm:ss";
    static final String STYLE_SEGMENT = "segment";
    
    static final String STYLE_SPEECH = "speech";
    static final String STYLE_SPEECH_LEFT = "speech-left";
    static final String STYLE_SPEECH_RIGHT = "speech-right";
    static final String STYLE_SPEECH_CENTER = "speech-center";
    
    public static final String STYLE_SPEECH_SELECTED = "speech-selected";
    
    private final AudioSegment segment;

    private List<String> activeSegmentStyles = new LinkedList<String>();
    
    private final int index;

    private final TimeLayoutTransform trans;
    
    private final int rowHeight;

    private final int vGap;    

    /**
     * Construct a node that represents a single segment and how to map it onto a plane.
     *
     * @param segment the segment to be rendered
     * @param index the index of the segment among other speech segments (ignored for non-speech segments)
     * @param trans how to map pixels to time-based segment
     * @param rowHeight the number of pixels within a row container.
     * @param vGap     the spacing between row containers.
     *
     * @throws NullPointerException if {@code segment} or {@code trans} is {@code null}
     */
    public AudioSegmentNode(AudioSegment segment, int index, TimeLayoutTransform trans, int rowHeight, int vGap)
    {
        if (segment == null || trans == null) {
            throw new NullPointerException("segment and trans must be non-null");
        }

        this.trans = trans;
        this.segment = segment;
        this.index = index;

        this.rowHeight = rowHeight;
        this.vGap = vGap;

        // The segment is stored as user data so a node picked from the scene can be traced back to
        // its segment.
        setUserData(segment);

        // The base style comes first; createDefaultLabel copies these classes in this order onto
        // every run.
        activeSegmentStyles.add(STYLE_SEGMENT);
        if (segment.getType() == AudioSegment.AudioSegmentType.SPEECH) {
            activeSegmentStyles.add(STYLE_SPEECH);
        }

        populate();        
    }

    /**
     * Populate the layout.
     */
    private void populate()
    {
        Point2D p = trans.fromTime(this.segment.getStart());
        // One range per row the segment covers. If this is null, the node has no children.
        List<Pair<Double, Double>> rowBounds = trans.computeRuns(segment.getStart(), segment.getEnd());
        if (rowBounds == null) {
            return;
        }

        // The first run starts at the row of the segment start, and each later run sits one row
        // lower.
        double y = p.getY();
        final int N = rowBounds.size();
        int i = 0;
        for (Pair<Double, Double> xRange : rowBounds) {
            Label l = createDefaultLabel();

            // Put the default text into the first run. This puts it at the left, which is a cheap approximation of
            // left aligning the text to the segment start.
            if (i == 0) {
                l.setText(constructSegmentText());
            }

            // If there is only one run then no styling is necessary. If the segment spans
            // multiple rows, the boundaries need to be distinguished. No special handling is necessary for
            // non-speech segments.
            if (N > 1 && segment.getType() == AudioSegment.AudioSegmentType.SPEECH) {
                // Only multi-row speech segments are tagged. A single run, or any non-speech run,
                // gets no position class, so positionOf returns null for it.
                if (i == 0) {
                    SubSegPosition.LEFT.tag(l);
                }
                else if (i == N - 1) {
                    SubSegPosition.RIGHT.tag(l);
                }
                else {
                    SubSegPosition.CENTER.tag(l);
                }
            }

            // The width is the run's span; a run from x=40 to x=240 is 200 px wide.
            l.setPrefSize(xRange.getRight() - xRange.getLeft(), rowHeight);
            l.relocate(xRange.getLeft(), y);

            getChildren().add(l);
            // With rowHeight 30 and vGap 5, runs sit at y, y+35, y+70.
            y += rowHeight + vGap;

            ++i;
        }
    }
    
    /**
     * Style classes form a list. Each true call adds another copy, and each false call removes
     * one, so calls must alternate to leave none behind.
     */
    public void setSelected(boolean selected)
    {
        for (Node child : getManagedChildren()) {
            ObservableList<String> styles = child.getStyleClass();
            if (selected) {
                styles.add(STYLE_SPEECH_SELECTED);
            }
            else {
                styles.remove(STYLE_SPEECH_SELECTED);
            }
        }
    }
    
    public AudioSegment getSegment()
    {
        return segment;
    }

    private Label createDefaultLabel()
    {
        Label l = new Label();
        
        l.setUserData(segment);
        // A leading ellipsis trims from the front, so the end of the text stays visible when the
        // run is short.
        l.setTextOverrun(OverrunStyle.LEADING_ELLIPSIS);
        l.setContentDisplay((segment.getType() == AudioSegment.AudioSegmentType.SPEECH) ? ContentDisplay.LEFT : ContentDisplay.TEXT_ONLY);
        l.getStyleClass().addAll(activeSegmentStyles);
        
        return l;
    }
    
    private String constructSegmentText()
    {
        final double startMillis = getSegment().getStart().toMillis();
        final double endMillis = getSegment().getEnd().toMillis();        

        // Numbering starts at 1 for display. Non-speech segments leave the first line empty.
        String title = (segment.getType() == AudioSegment.AudioSegmentType.SPEECH) ? "Segment " + (index + 1) : "";
        // Times round to the nearest millisecond, then drop partial seconds: 59,999 ms shows
        // "00:59". With no hour field, minutes run past 59: 3,725,000 ms shows "62:05".
        String startText = DurationFormatUtils.formatDuration(Math.round(startMillis), TIME_FORMAT);
        String endText = DurationFormatUtils.formatDuration(Math.round(endMillis), TIME_FORMAT);         
        return String.format("%s\n%s - %s", title, startText, endText);                
    }

    /**
     * An enumeration of possible positions of run nodes within a segment, used
     * for aesthetics only. This affects the styling of the node.
     */
    public enum SubSegPosition
    {
        LEFT(STYLE_SPEECH_LEFT),
        RIGHT(STYLE_SPEECH_RIGHT),
        CENTER(STYLE_SPEECH_CENTER);

        private String styleClass;

        private SubSegPosition(String styleClass)
        {
            this.styleClass = styleClass;
        }

        /**
         * @return the style class associated with this enum member.
         */
        public String getStyleClass()
        {
            return styleClass;
        }

        /**
         * Determine whether this endpoint member is assigned to {@code node}.
         *
         * @param node the node to test.
         * @return {@code true} if {@code node} has this style class, {@code false} otherwise.
         */
        public boolean hasMember(Node node)
        {
            return node.getStyleClass().contains(getStyleClass());
        }

        /**
         * Return the endpoint position for {@code node}.
         *
         * @param node the node to query.
         *
         * @return A member of {@link SubSegPosition} corresponding to the classes of {@code node}, or {@code null}
         * if this is unknown or invalid.
         */
        public static SubSegPosition positionOf(Node node)
        {
            // Checks LEFT, RIGHT, then CENTER and returns the first class found.
            for (SubSegPosition subSeg : SubSegPosition.values()) {
                if (subSeg.hasMember(node)) {
                    return subSeg;
                }
            }
            return null;
        }

        /**
         * Assign (append) the style class associated with this member to {@code node}.
         *
         * @param node the node to which to assign.
         */
        public void tag(Node node)
        {
            // Appends without checking, so tagging twice leaves a duplicate class.
            node.getStyleClass().add(getStyleClass());
        }
    }
}
