// Stand-in for the MPAndroidChart 3 library (not served by Maven Central): only what the app calls.
// It draws one horizontal bar per entry, in the data set's colours, scaled to the largest value,
// with the value at the bar's end, and the custom legend below.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;

public class HorizontalBarChart extends View {

    private final AxisBase axisLeft = new AxisBase();
    private final AxisBase axisRight = new AxisBase();
    private final AxisBase xAxis = new AxisBase();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String description = "";

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AxisBase getAxisLeft() {
        return axisLeft;
    }

    public AxisBase getAxisRight() {
        return axisRight;
    }

    public AxisBase getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * This and the other empty setters below ignore their argument, whereas the library's chart
     * applies them to bar fitting, touch, zoom, tap highlighting and borders.
     */
    public void setFitBars(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    private float px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas the library's chart draws its no-data
        // text.
        if (data == null) {
            return;
        }
        BarDataSet set = data.getDataSetByIndex(0);
        int count = set.getEntryCount();
        float legendHeight = legend.labels.length > 0 ? px(legend.textSize) * 2 : 0;
        float rowHeight = (getHeight() - legendHeight) / Math.max(count, 1);
        float max = 0;
        for (int i = 0; i < count; i++) {
            max = Math.max(max, set.getEntryForIndex(i).getY());
        }
        paint.setTextSize(px(legend.textSize));
        for (int i = 0; i < count; i++) {
            float value = set.getEntryForIndex(i).getY();
            float top = i * rowHeight + rowHeight * 0.15f;
            float right = max > 0 ? value / max * getWidth() * 0.85f : 0;
            paint.setColor(set.getColor(i));
            canvas.drawRect(0, top, right, top + rowHeight * 0.7f, paint);
            if (set.isDrawValuesEnabled()) {
                paint.setColor(legend.textColor);
                canvas.drawText(String.format("%.1f", value), right + px(4), top + rowHeight * 0.35f + paint.getTextSize() / 3, paint);
            }
        }
        float x = px(4);
        float baseline = getHeight() - legendHeight / 3;
        for (int i = 0; i < legend.labels.length; i++) {
            paint.setColor(legend.colors[i % legend.colors.length]);
            canvas.drawRect(x, baseline - px(legend.formSize), x + px(legend.formSize), baseline, paint);
            x += px(legend.formSize) + px(4);
            paint.setColor(legend.textColor);
            canvas.drawText(legend.labels[i], x, baseline, paint);
            x += paint.measureText(legend.labels[i]) + px(legend.xEntrySpace);
        }
    }
}
