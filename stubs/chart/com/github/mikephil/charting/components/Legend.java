// Stand-in for the MPAndroidChart 3 library (not served by Maven Central): only what the app calls.
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendForm { SQUARE, CIRCLE, LINE }

    public enum LegendPosition { BELOW_CHART_CENTER, BELOW_CHART_LEFT, BELOW_CHART_RIGHT }

    public float formSize = 8f;
    public float textSize = 10f;
    public int textColor = 0xFF000000;
    public float xEntrySpace = 6f;
    public int[] colors = new int[0];
    public String[] labels = new String[0];

    public void setFormSize(float size) {
        formSize = size;
    }

    /**
     * setForm, setPosition and setYEntrySpace ignore their argument here, whereas the library's
     * Legend stores each one for drawing.
     */
    public void setForm(LegendForm form) {
    }

    public void setPosition(LegendPosition position) {
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setXEntrySpace(float space) {
        xEntrySpace = space;
    }

    public void setYEntrySpace(float space) {
    }

    public void setCustom(int[] colors, String[] labels) {
        this.colors = colors;
        this.labels = labels;
    }
}
