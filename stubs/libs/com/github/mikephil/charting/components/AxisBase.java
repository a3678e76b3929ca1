// Stand-in for MPAndroidChart's AxisBase: colours and label formatter of a chart axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase extends ComponentBase {

    private int axisLineColor = Color.GRAY;
    private int gridColor = Color.LTGRAY;
    private boolean granularityEnabled;
    private ValueFormatter valueFormatter = new ValueFormatter() {
    };

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAxisLineColor(int axisLineColor) {
        this.axisLineColor = axisLineColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    /** When on, labels fall on whole values only. */
    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }

    public void setGranularityEnabled(boolean granularityEnabled) {
        this.granularityEnabled = granularityEnabled;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /**
     * A null formatter is stored as given in this stub, so getValueFormatter can then return null;
     * MPAndroidChart replaces null with its default axis formatter.
     */
    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
