// Stand-in for MPAndroidChart's LineChart: a plain View that draws each data set as a line in its colour and shows the marker at a tapped point.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {

    private static final int Y_LABEL_COUNT = 5;
    private static final int X_LABEL_COUNT = 6;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LineData data;
    private MarkerView marker;
    private Highlight highlight;
    private float minOffset = 15.0f;
    private int animationMillis;
    private Float viewLeftX;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float visibleXRangeMinimum;
    // Visible window, labels and content area, worked out by prepare() for onDraw and onTouchEvent
    private float leftX, rangeX, lowY, rangeY;
    private final RectF content = new RectF();
    private final List<String> yLabels = new ArrayList<String>();
    private final List<Float> xValues = new ArrayList<Float>();
    private final List<String> xLabels = new ArrayList<String>();

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(10.0f * density);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * The description and the legend are returned for setup but never drawn here, unlike
     * MPAndroidChart, which draws both.
     */
    public ComponentBase getDescription() {
        return description;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    /** Space around the content, in dp. */
    public void setMinOffset(float minOffset) {
        this.minOffset = minOffset;
    }

    /**
     * Only stores the duration, which nothing reads, so the data is drawn at once; MPAndroidChart
     * animates the Y values in over that time.
     */
    public void animateY(int durationMillis) {
        this.animationMillis = durationMillis;
    }

    public void setData(LineData data) {
        this.data = data;
        this.highlight = null;
    }

    public LineData getData() {
        return data;
    }

    public float getXChartMax() {
        return data == null ? 0 : data.getXMax();
    }

    /** Puts x at the left edge of the visible window (as far as the data reaches). */
    public void moveViewToX(float x) {
        viewLeftX = x;
        invalidate();
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
    }

    public void setVisibleXRangeMinimum(float minXRange) {
        visibleXRangeMinimum = minXRange;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    /** Works out the visible window, the labels and the content area for the view's current size. */
    private boolean prepare() {
        if (data == null) {
            return false;
        }
        computeWindow();

        // Y labels first: their width sets the left edge of the content
        ValueFormatter yFormatter = axisLeft.getValueFormatter();
        yLabels.clear();
        float yLabelsWidth = 0;
        for (int i = 0; i <= Y_LABEL_COUNT; i++) {
            String label = yFormatter.getFormattedValue(lowY + rangeY * i / Y_LABEL_COUNT);
            yLabels.add(label);
            yLabelsWidth = Math.max(yLabelsWidth, paint.measureText(label));
        }
        float xStep = rangeX / X_LABEL_COUNT;
        if (xAxis.isGranularityEnabled()) {
            xStep = Math.max(1, (float) Math.ceil(xStep));
        }
        xValues.clear();
        xLabels.clear();
        float xLabelsWidth = 0;
        for (float x = (float) Math.ceil(leftX / xStep) * xStep; x <= leftX + rangeX; x += xStep) {
            String label = xAxis.getValueFormatter().getFormattedValue(x);
            xValues.add(x);
            xLabels.add(label);
            xLabelsWidth = Math.max(xLabelsWidth, paint.measureText(label));
        }
        double angle = Math.toRadians(xAxis.getLabelRotationAngle());
        float xLabelsHeight = xAxis.isEnabled()
                ? (float) (xLabelsWidth * Math.abs(Math.sin(angle))) + paint.getTextSize() * 1.5f : 0;
        boolean xAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;

        float offset = minOffset * density;
        content.set(offset + (axisLeft.isEnabled() ? yLabelsWidth + 4 * density : 0),
                offset + (xAtBottom ? 0 : xLabelsHeight),
                getWidth() - offset,
                getHeight() - offset - (xAtBottom ? xLabelsHeight : 0));
        return content.width() > 0 && content.height() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, unlike MPAndroidChart, which draws its no-data text.
        if (!prepare()) {
            return;
        }
        boolean xAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float angle = xAxis.getLabelRotationAngle();

        // Grid, axes and labels
        paint.setStrokeWidth(1.0f);
        if (axisLeft.isEnabled()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i <= Y_LABEL_COUNT; i++) {
                float py = content.bottom - content.height() * i / Y_LABEL_COUNT;
                paint.setColor(axisLeft.getGridColor());
                canvas.drawLine(content.left, py, content.right, py, paint);
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(yLabels.get(i), content.left - 4 * density, py + paint.getTextSize() / 3, paint);
            }
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (xAxis.isEnabled()) {
            float axisY = xAtBottom ? content.bottom : content.top;
            paint.setTextAlign(angle == 0 ? Paint.Align.CENTER : angle < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (int i = 0; i < xValues.size(); i++) {
                float px = pixelX(xValues.get(i));
                paint.setColor(xAxis.getGridColor());
                canvas.drawLine(px, content.top, px, content.bottom, paint);
                float py = xAtBottom ? axisY + paint.getTextSize() * 1.2f : axisY - paint.getTextSize() * 0.5f;
                paint.setColor(xAxis.getTextColor());
                canvas.save();
                canvas.rotate(xAxis.getLabelRotationAngle(), px, py);
                canvas.drawText(xLabels.get(i), px, py, paint);
                canvas.restore();
            }
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(content.left, axisY, content.right, axisY, paint);
        }

        // Lines (clipped to the content) and the points inside the visible window
        for (ILineDataSet set : data.getDataSets()) {
            canvas.save();
            canvas.clipRect(content);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            for (int i = 1; i < set.getEntryCount(); i++) {
                Entry a = set.getEntryForIndex(i - 1);
                Entry b = set.getEntryForIndex(i);
                canvas.drawLine(pixelX(a.getX()), pixelY(a.getY()), pixelX(b.getX()), pixelY(b.getY()), paint);
            }
            canvas.restore();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() < leftX || e.getX() > leftX + rangeX) {
                    continue;
                }
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(pixelX(e.getX()), pixelY(e.getY()), set.getCircleRadius() * density, paint);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(pixelX(e.getX()), pixelY(e.getY()), set.getCircleHoleRadius() * density, paint);
            }
        }

        // The tapped point: a line in its data set's highlight colour and the marker over it
        if (highlight != null && highlight.getDataSetIndex() < data.getDataSets().size()) {
            float px = pixelX(highlight.getX());
            float py = pixelY(highlight.getY());
            paint.setColor(data.getDataSets().get(highlight.getDataSetIndex()).getHighLightColor());
            paint.setStrokeWidth(1.0f * density);
            canvas.drawLine(px, content.top, px, content.bottom, paint);
            if (marker != null) {
                marker.draw(canvas, px, py);
            }
        }
    }

    /** Picks the entry nearest to the tap, highlights it and hands it to the marker. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || !isEnabled()) {
            return false;
        }
        // Only a finger lift is handled, as a tap that picks a point. Dragging and pinch zoom,
        // which MPAndroidChart's LineChart handles, do nothing here.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && prepare()) {
            Entry nearest = null;
            int nearestSet = -1;
            double nearestDistance = Double.MAX_VALUE;
            for (int s = 0; s < data.getDataSets().size(); s++) {
                ILineDataSet set = data.getDataSets().get(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    if (e.getX() < leftX || e.getX() > leftX + rangeX) {
                        continue;
                    }
                    double distance = Math.hypot(pixelX(e.getX()) - event.getX(), pixelY(e.getY()) - event.getY());
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = e;
                        nearestSet = s;
                    }
                }
            }
            if (nearest != null) {
                highlight = new Highlight(nearest.getX(), nearest.getY(), nearestSet);
                if (marker != null) {
                    marker.refreshContent(nearest, highlight);
                }
                invalidate();
            }
            performClick();
        }
        return true;
    }

    /** The visible X window (from the visible range limits and moveViewToX) and the Y range of the data. */
    private void computeWindow() {
        float xMin = data.getXMin();
        float xMax = data.getXMax();
        float dataRange = xMax - xMin;
        rangeX = Math.max(visibleXRangeMinimum, Math.min(dataRange, visibleXRangeMaximum));
        if (rangeX <= 0) {
            rangeX = 1;
        }
        if (dataRange < rangeX) {
            leftX = xMin - (rangeX - dataRange) / 2;
        } else {
            float left = viewLeftX == null ? xMin : viewLeftX;
            leftX = Math.max(xMin, Math.min(left, xMax - rangeX));
        }
        float yMin = data.getYMin();
        float yMax = data.getYMax();
        float margin = yMax > yMin ? (yMax - yMin) * 0.1f : 1;
        lowY = yMin - margin;
        rangeY = yMax - yMin + 2 * margin;
    }

    private float pixelX(float x) {
        return content.left + (x - leftX) / rangeX * content.width();
    }

    private float pixelY(float y) {
        return content.bottom - (y - lowY) / rangeY * content.height();
    }
}
