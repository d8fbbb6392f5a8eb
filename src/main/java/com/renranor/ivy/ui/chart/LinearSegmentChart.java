/*
 * Draws time-series data as horizontal bars on a single category row, each bar running from an
 * item's X value to its extra value, which holds the end. The static helpers build such items and
 * series, and the constructor pins the Y axis to that one row. updateAxisRange feeds both start
 * and end values to the X axis so every bar fits. layoutPlotChildren sizes each bar's node across
 * that span, and the add hooks give each node a tooltip and a crosshair cursor.
 */
package com.renranor.ivy.ui.chart;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;
import javafx.util.StringConverter;

/**
 * A Chart which represents time series data as segments along a linear axis.
 */
public class LinearSegmentChart<X> extends BarChart<X, String> {

    /**
     * The only category on the Y axis; every segment built by createSegment uses it, so all bars
     * share one row.
     */
    private static final String ROW = "row";
    
    /**
     * The end value travels as the Data's extra value, which layout and range code read back and
     * cast to X.
     */
    public static <X> Data<X, String> createSegment(X start, X end) {
    	return new Data<X, String>(start, ROW, end);
    }
    
    public static <X> Series<X,String> createSeries(String name) {
    	Series<X, String> series = new Series<>();
    	series.setName(name);
    	return series;
    }
	
	/**
	 * Builds a NumberAxis chart with three segments; the first spans 567 to 1000.
	 */
	public static LinearSegmentChart<Number> createDemoChart() {
		NumberAxis axis = new NumberAxis();
		final LinearSegmentChart<Number> chart = new LinearSegmentChart<>(axis);
		chart.setTitle("Linear Segment Chart");
		axis.setLabel("Time");
		Series<Number, String> series = createSeries("Time Series 1");
		series.getData().add(createSegment(567, 1000));
		series.getData().add(createSegment(1292, 1421.2));
		series.getData().add(createSegment(2180, 2398.0));
		chart.getData().add(series);
		return chart;
	}
    
    /**
     * The stylesheet is looked up as /styles/<runtime simple class name>.css and is skipped when
     * it is not found.
     */
    public LinearSegmentChart(Axis<X> xAxis) {
        super(xAxis, new CategoryAxis(FXCollections.observableArrayList(ROW)) );
        getStyleClass().add("linear-segment-chart"); //$NON-NLS-1$
        URL stylesheet = getClass().getResource("/styles/" + getClass().getSimpleName() + ".css"); //$NON-NLS-1$ //$NON-NLS-2$
        if (null != stylesheet) getStylesheets().add(stylesheet.toExternalForm());
        this.setLegendVisible(false);
        this.setMinHeight(75.0);
        this.setPrefHeight(100.0);
        setAlternativeColumnFillVisible(true);
    }
    
    @Override
    protected void layoutPlotChildren() {
        // The Y axis carries one label-less row, so it is hidden on each layout pass.
        CategoryAxis yAxis = (CategoryAxis)getYAxis();
        yAxis.setVisible(false);
        
        // Bars fill the row's spacing less the gap and are centred on the row; with spacing 60 and
        // gap 10, the width is 50 and the offset is -25, so a bar spans yPos-25 to yPos+25.
        double barWidth = yAxis.getCategorySpacing() - getCategoryGap();
        double offset = -((yAxis.getCategorySpacing() - getCategoryGap()) / 2);
        
        // With only the ROW category this outer loop runs once.
        for (String category : yAxis.getCategories()) {
            Iterator<Series<X,String>> idsi = getDisplayedSeriesIterator();
            while (idsi.hasNext()) {
                Series<X,String> series = idsi.next();
                Iterator<Data<X,String>> ddi = getDisplayedDataIterator(series);
                while (ddi.hasNext()) {
                    Data<X,String> data = ddi.next();
                    Node node = data.getNode();
                    double yPos = getYAxis().getDisplayPosition(getCurrentDisplayedYValue(data));
                    double xStart = getXAxis().getDisplayPosition(getCurrentDisplayedXValue(data));
                    // The extra value must be a value of the X axis's type, or the display
                    // position cannot be computed.
                    double xEnd = getXAxis().getDisplayPosition((X) getCurrentDisplayedExtraValue(data));
                    
                    // Each segment spans from its X value to its extra (end) value
                    node.resizeRelocate(xStart, yPos + offset, xEnd - xStart, barWidth);
                }
                
            }
        }
    }
    
    @Override
    protected void updateAxisRange() {
        // The X range is rebuilt below from both ends of every segment, so bars extend to their
        // end values.
        if (getYAxis().isAutoRanging()) super.updateAxisRange();
        
        Axis<X> xAxis = getXAxis();
        if (xAxis.isAutoRanging()) {
            int size = getData().size();
            // Capacity hint: series count times the first displayed series' item count times 2
            // (start and end); for 3 series with 4 items in the first, that is 24. Larger series
            // simply grow the list.
            if (size > 0) size *= getDisplayedSeriesIterator().next().getData().size() * 2;
            // hint the starting gather array size as it's known in advance
            List<X> xData = new ArrayList<>(size);
            for (Iterator<Series<X, String>> sit = getDisplayedSeriesIterator(); sit.hasNext(); ) {
                Series<X, String> series = sit.next();
                for (Iterator<Data<X, String>> it = getDisplayedDataIterator(series); it.hasNext(); ) {
                    Data<X, String> data = it.next();
                    xData.add(data.getXValue());
                    xData.add((X) data.getExtraValue());
                }
            }
            xAxis.invalidateRange(xData);
        }
    }

    @Override 
    protected void dataItemAdded(Series<X, String> series, int itemIndex, Data<X, String> item) {
        // The superclass creates the item's bar node, which enhanceNode then reads.
        super.dataItemAdded(series, itemIndex, item);
        enhanceNode(item);
    } 
    
    @Override 
    protected void seriesAdded(Series<X, String> series, int seriesIndex) {
        // The superclass creates the nodes for the whole series, so each item is enhanced here
        // rather than in dataItemAdded.
        super.seriesAdded(series, seriesIndex);
        for (Data<X, String> item : series.getData()) {
        	enhanceNode(item);
        }
    }
    
    /**
     * Builds a "start to end" tooltip; for example, 567 and 1000 on a NumberAxis read "567 to
     * 1000" in the axis tick format.
     */
    private void enhanceNode(Data<X, String> item) {
        Node node = item.getNode();
        
        String tipString;
        Axis<X> xAxis = getXAxis();
        X start = item.getXValue();
        X end = (X) item.getExtraValue();
        
        if (xAxis instanceof ValueAxis<?>) {
            StringConverter<X> formatter = ((ValueAxis)xAxis).getTickLabelFormatter();
            // A NumberAxis without a formatter of its own labels its ticks with its default one.
            if (formatter == null && xAxis instanceof NumberAxis) formatter = (StringConverter<X>) new NumberAxis.DefaultFormatter((NumberAxis) xAxis);
            tipString = String.format("%s to %s", formatter.toString(start), formatter.toString(end));
        }
        else {
            // Non-value axes such as a CategoryAxis fall back to each value's toString.
            tipString = String.format("%s to %s", start, end);
        }
        
        node.setCursor(Cursor.CROSSHAIR);
        Tooltip tip = new Tooltip(tipString);
        Tooltip.install(node, tip);
    }

}
