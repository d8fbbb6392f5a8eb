/*
 * Checks that the demo chart from LinearSegmentChart.createDemoChart draws three bars and that
 * each bar spans the right range. Each bar's left edge must sit at the x axis display position of
 * its segment's x value, and its right edge at the position of its extra value, within one pixel.
 * Each bar must also carry the expected range tooltip. All of this runs on the FX thread through
 * fx, once with zero forced into the axis range and once without.
 */
package com.renranor.ivy.ui.chart;

import static com.renranor.ivy.FxTestSupport.fx;
import static com.renranor.ivy.FxTestSupport.startToolkit;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.control.Tooltip;

import org.junit.jupiter.api.Test;

class LinearSegmentChartTest {

    @Test
    void demoChartDrawsItsThreeSegmentsFromStartToEnd() throws Exception {
        startToolkit();
        String[] tips = { "567 to 1,000", "1,292 to 1,421.2", "2,180 to 2,398" };
        fx(() -> {
            LinearSegmentChart<Number> chart = LinearSegmentChart.createDemoChart();
            // The 800 by 200 scene gives the chart a size, so layout has width to place the axis
            // and bars in.
            new Scene(chart, 800, 200);
            NumberAxis axis = (NumberAxis) chart.getXAxis();
            assertEquals(3, chart.getData().get(0).getData().size());
            // also with an axis range that leaves zero out
            for (boolean zeroInRange : new boolean[] { true, false }) {
                axis.setForceZeroInRange(zeroInRange);
                // Styling and layout run twice after each change to forceZeroInRange, so the
                // positions read below come from a settled layout.
                for (int pass = 0; pass < 2; pass++) {
                    chart.applyCss();
                    chart.layout();
                }
                for (int i = 0; i < 3; i++) {
                    Data<Number, String> segment = chart.getData().get(0).getData().get(i);
                    Bounds bar = segment.getNode().getBoundsInParent();
                    double start = axis.getDisplayPosition(segment.getXValue());
                    // The extra value holds the segment's end; getExtraValue returns Object, hence
                    // the cast to Number.
                    double end = axis.getDisplayPosition((Number) segment.getExtraValue());
                    assertEquals(start, bar.getMinX(), 1, "start of " + i + ", zero in range " + zeroInRange);
                    assertEquals(end, bar.getMaxX(), 1, "end of " + i + ", zero in range " + zeroInRange);
                    // The tooltip is read from the bar node's properties map under this key, the
                    // entry the chart is expected to have installed it under.
                    Tooltip tip = (Tooltip) segment.getNode().getProperties().get("javafx.scene.control.Tooltip");
                    assertEquals(tips[i], tip.getText());
                }
            }
            return null;
        });
    }
}
